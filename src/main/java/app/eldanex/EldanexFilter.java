package app.eldanex;

import android.app.Activity;
import android.database.SQLException;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable saved filter. Its query drives loadResults and is the key passed to
 * deleteInspectionItem. The constructor makes it visible with direction I; it also starts
 * expanded, with scale 1 and pageSize 0.
 */
public class EldanexFilter implements Serializable {
	public enum Direction {I,O}
	
	
	
	public String name;
	public String query;
	public String keyword="";
	public String startDate="",endDate="";
	public String statusFilter="";
	public Direction direction;
	public String folderName;
	public String author="";
	public String owner="";
	public int pageSize;
	public boolean expanded=true;
	public boolean active=false;
	public boolean visible=true;
	public String tagFilter="";
	public String titleFilter="";
	public String locationFilter="";
	public double scale=1;
	public boolean pinned;
	
	
	public ArrayList<Eldanex> results; 
	public EldanexFilter() {
		
		this.setVisible(true);
		this.direction=Direction.I;
		
	}
	

	
	
	public void setKeyword(String keyword)
	{
		this.keyword=keyword;
	}
	
	public void setPinned(boolean pinned)
	{
		this.pinned=pinned;
	}
	
	public void setTagFilter(String filter)
	{
		this.tagFilter=filter;
	}
	
	public void setTitleFilter(String filter)
	{
		this.titleFilter=filter;
	}
	
	/**
	 * Only exactly 1 sets the flag. setVisibleFlag follows the same rule.
	 */
	public void setActiveFlag(int active)
	{
		if (active==1)
			this.active=true;
		else
			this.active=false;
	}
	
	public void setQuery(String query)
	{
		this.query=query;
	}
	
	public void setLocationFilter(String location)
	{
		this.locationFilter=location;
	}
	
	public void setStatusFilter(String status)
	{
		this.statusFilter=status;
	}
	
	public void setAuthor(String author)
	{
		this.author=author;
	}
	
	public void setOwner(String owner)
	{
		this.owner=owner;
		
	}
	
	public void setStartDate(String startDate)
	{
		this.startDate=startDate;
	}
	
	public void setEndDate(String endDate)
	{
		this.endDate=endDate;
	}
	
	
	public void setExpanded(boolean expanded)
	{
		this.expanded=expanded;
	}
	
	public void setPageSize(int pageSize)
	{
		this.pageSize=pageSize;
	}
	
	public void setName(String name)
	{
		this.name=name;
	}
	
	public void setDirection(Direction direction)
	{
		this.direction=direction;
	}
	
	public void setFolderName(String folderName)
	{
		this.folderName=folderName;
	}
	
	public void setScale(double scale)
	{
		this.scale=scale;
	}
	
	/**
	 * For each matching record, deleteAttachments removes its files, and its row too when storage
	 * is available. Then the filter's own row is deleted by query. It always returns false.
	 */
	public Boolean delete(Activity activity)
	{
		// delete the items as well then delete myself
		ArrayList<Eldanex> results=this.loadResults(activity);
		for (Eldanex eldaNex:results)
		{
			eldaNex.deleteAttachments(activity);
		}
		try
		{
			DbManager dbManager=DbManager.getInstance();
			dbManager.getSelf();
			dbManager.deleteInspectionItem(this.query);
			dbManager.doNothing();
		}
		catch(SQLException e)
		{
		}
		return false;
	}
	
	public ArrayList<Eldanex> getResults()
	{
		return this.results;
	}

	public ArrayList<Eldanex> getBehaviours() { return getResults(); }

	public String getId() { return getQuery(); }
	
	public ArrayList<Eldanex> loadResults(Activity context)
	{
		// get the behaviours/walkabouts query from the database
	
		this.results=new ArrayList<Eldanex>();
		try {
			DbManager dbManager = DbManager.getInstance();
			 dbManager.getSelf();
			 this.results  = dbManager.listBehaviours(context,this.getQuery()); 
			 dbManager.doNothing();
		}
		catch (SQLException e)
		{
			Log.e("AppLog",e.getMessage());
		}
		return this.results;
	}
	
	
	public int getVisibleInt()
	{
		if (this.visible==true)
			return 1;
		else
			return 0;
	}
	
	public String getKeyword()
	{
		return this.keyword;
	}
	
	public String getTagFilter()
	{
		return this.tagFilter;
	}
	
	public String getTitleFilter()
	{
		return this.titleFilter;
	}
	
	public int getActiveInt()
	{
		if (this.active==true)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Expanded is stored as the string "1" or "0", while visible and active use the integers 1 and
	 * 0.
	 */
	public String getExpandedFlag()
	{
		if (this.expanded==true)
			return "1";
		else
			return "0";
	}
	
	public String getQuery()
	{
		return this.query;
	}
	public String getLocationFilter()
	{
		return this.locationFilter;
	}
	public String getStatusFilter()
	{
		return this.statusFilter;
	}
	public String getAuthor()
	{
		return this.author;
	}
	public String getOwner()
	{
		return this.owner;
	}
	public String getStartDate()
	{
		return this.startDate;
	}
	public String getEndDate()
	{
		return this.endDate;
	}
	
	public String getName()
	{
		// Never returns null; an unset name comes back as an empty string.
		if (this.name!=null)
			return this.name;
		return "";
	}
	
	public Direction getDirection()
	{
		return this.direction;
	}
	
	public String getFolderName()
	{
		return this.folderName;
	}
	
	public double getScale()
	{
		return this.scale;
	}
	
	public boolean isVisible()
	{
		return this.visible;
	}
	

	
	public void setResults(ArrayList<Eldanex> results)
	{
		this.results=results;
	}
	
	public void setVisibleFlag(int visible)
	{
		if (visible==1)
			this.visible=true;
		else
			this.visible=false;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible=visible;
	}
	
	public Boolean getActive()
	{
		return this.active;
	}

	
	public boolean isExpanded()
	{
		return this.expanded;
	}


	

	// Names the section screens use for the members above.
	public ArrayList<Eldanex> getItems(Activity activity) { return loadResults(activity); }
	public void setItemId(String id) { setQuery(id); }
	public String getItemId() { return getQuery(); }
	public void setEldanexId(String eldanexId) { setFolderName(eldanexId); }
	public void setTitle(String title) { setKeyword(title); }
	public void setSection(boolean section) { setPinned(section); }
	public void setEnabled(boolean enabled) { setVisible(enabled); }
	public void setWeight(double weight) { setScale(weight); }
	public boolean isActive() { return getActive(); }
}
