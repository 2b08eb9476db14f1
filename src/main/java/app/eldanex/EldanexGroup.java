package app.eldanex;

import android.app.Activity;
import android.database.SQLException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable group of Eldanex2 items. Its id selects the items in loadItems and is
 * the key passed to deleteFacility.
 */
public class EldanexGroup implements Serializable  {
	public enum Kind { C, S, A }
	public String title;
	public String name;
	public String parentId;
	public String id;
	public boolean selected=false;
	public EldanexGroup.Kind kind;
	public ArrayList<Eldanex2> items;
	
	public EldanexGroup() {
	}
	
	public static ArrayList<EldanexGroup> loadAll(Activity activity,EldanexGroup.Kind kind)
	{

		ArrayList<EldanexGroup> list=new ArrayList<EldanexGroup>();
		try
		{
			DbManager dbManager=DbManager.getInstance();
			dbManager.getSelf();
			list=dbManager.listFacilitiesByType(activity,kind);
			dbManager.doNothing();
		}
		catch(SQLException e)
		{
		}
		return list;
	}
	
	public static ArrayList<EldanexGroup> loadFiltered(Activity activity,Kind kind,String searchVal)
	{
		ArrayList<EldanexGroup> list=new ArrayList<EldanexGroup>();
		try
		{
			DbManager dbManager=DbManager.getInstance();
			dbManager.getSelf();
			list=dbManager.listFacilitiesByParent(activity,kind,searchVal);
			dbManager.doNothing();
		}
		catch(SQLException e)
		{
		}
		return list;
	}
	
	
	/**
	 * Deletes every item first, then the group's own row. It always returns false, whatever the
	 * outcome.
	 */
	public  Boolean delete(Activity activity)
	{
		// delete the items as well then delete myself
		ArrayList<Eldanex2> results=this.loadItems(activity);
		for (Eldanex2 eldaNex:results)
		{
			eldaNex.delete(activity);
		}
		try
		{
			DbManager dbManager=DbManager.getInstance();
			dbManager.getSelf();
			dbManager.deleteFacility(this.id);
			dbManager.doNothing();
		}
		catch(SQLException e)
		{
		}
		return false;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getParentId()
	{
		if (this.parentId==null)
			return "";
		else
			return this.parentId;
	}
	
	public EldanexGroup.Kind getKind()
	{
		return this.kind;
	}
	
	public ArrayList<Eldanex2> loadItems(Activity context)
	{
		// get the behaviours/walkabouts query from the database
	
		DbManager dbManager = DbManager.getInstance();
		try {
			 dbManager.getSelf();
			 // A null id throws NullPointerException, which the SQLException catch does not
			 // handle. "TEMPLATE" items are sorted by name ignoring case; all other lists are
			 // sorted by start date, newest first.
			 if (this.id.length()>0)
			 {
				 if (this.id.equals("TEMPLATE"))
					 this.items  = dbManager.listWalkabouts(context,this.getId(),"name_eldanex COLLATE NOCASE");
				 else
					 this.items  = dbManager.listWalkabouts(context,this.getId(),"date_start_eldanex desc");
			 }
			 else
				 this.items  = dbManager.listWalkabouts(context,"","date_start_eldanex desc");
		}
		catch (SQLException e)
		{
			if (this.items==null)
				this.items=new ArrayList<Eldanex2>();
		}
		finally
		{
			// Runs even when listing fails. In that case items keeps its previous value, which is
			// empty if it was never loaded.
			dbManager.doNothing();
		}
		
		return this.items;
	}
	
	
	
	public void setTitle(String title)
	{
		this.title=title;
	}
	
	public void setId(String id)
	{
		this.id=id;
	}
	
	public boolean isSelected()
	{
	return 	this.selected;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected=selected;
	}
	
	public void setName(String name)
	{
		this.name=name;
	}
	
	public void setParentId(String parentId)
	{
		this.parentId=parentId;
	}
	
	public void setKind(EldanexGroup.Kind kind)
	{
		this.kind=kind;
	}


	

	// Name the inspection screen uses for the facility's id, which the children's id_parent holds.
	public String getCode() { return getId(); }
}
