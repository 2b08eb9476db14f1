package app.eldanex;

import android.app.Activity;
import android.database.SQLException;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable section. Its item id drives loadResults and is the key passed to
 * deleteInspectionItem. The constructor lets findings be added, with direction I; it also starts
 * required, with weight 1 and pageSize 0.
 */
public class EldanexFilter implements Serializable {
	public enum Direction {I,O}
	
	
	
	public String serverId;
	public String itemId;
	public String title="";
	public String processCode="",processName="";
	public String materialName="";
	public Direction direction;
	public String eldanexId;
	public String placeCode="";
	public String placeName="";
	public int pageSize;
	public boolean required=true;
	public boolean active=false;
	public boolean canAddFindings=true;
	public String equipmentCode="";
	public String equipmentName="";
	public String materialCode="";
	public double weight=1;
	public boolean pinned;
	
	
	public ArrayList<Eldanex> results; 
	public EldanexFilter() {
		
		this.setCanAddFindings(true);
		this.direction=Direction.I;
		
	}
	

	
	
	public void setTitle(String title)
	{
		this.title=title;
	}
	
	public void setPinned(boolean pinned)
	{
		this.pinned=pinned;
	}
	
	public void setEquipmentCode(String filter)
	{
		this.equipmentCode=filter;
	}
	
	public void setEquipmentName(String filter)
	{
		this.equipmentName=filter;
	}
	
	/**
	 * Only exactly 1 sets the flag. setCanAddFindingsFlag follows the same rule.
	 */
	public void setActiveFlag(int active)
	{
		if (active==1)
			this.active=true;
		else
			this.active=false;
	}
	
	public void setItemId(String itemId)
	{
		this.itemId=itemId;
	}
	
	public void setMaterialCode(String location)
	{
		this.materialCode=location;
	}
	
	public void setMaterialName(String status)
	{
		this.materialName=status;
	}
	
	public void setPlaceCode(String placeCode)
	{
		this.placeCode=placeCode;
	}
	
	public void setPlaceName(String placeName)
	{
		this.placeName=placeName;
		
	}
	
	public void setProcessCode(String processCode)
	{
		this.processCode=processCode;
	}
	
	public void setProcessName(String processName)
	{
		this.processName=processName;
	}
	
	
	public void setRequired(boolean required)
	{
		this.required=required;
	}
	
	public void setPageSize(int pageSize)
	{
		this.pageSize=pageSize;
	}
	
	public void setServerId(String serverId)
	{
		this.serverId=serverId;
	}
	
	public void setDirection(Direction direction)
	{
		this.direction=direction;
	}
	
	public void setEldanexId(String eldanexId)
	{
		this.eldanexId=eldanexId;
	}
	
	public void setWeight(double weight)
	{
		this.weight=weight;
	}
	
	/**
	 * For each matching record, deleteAttachments removes its files, and its row too when storage
	 * is available. Then the section's own row is deleted by item id. It always returns false.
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
			dbManager.deleteInspectionItem(this.itemId);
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

	public String getId() { return getItemId(); }
	
	public ArrayList<Eldanex> loadResults(Activity context)
	{
		// get the behaviours/walkabouts query from the database
	
		this.results=new ArrayList<Eldanex>();
		try {
			DbManager dbManager = DbManager.getInstance();
			 dbManager.getSelf();
			 this.results  = dbManager.listBehaviours(context,this.getItemId()); 
			 dbManager.doNothing();
		}
		catch (SQLException e)
		{
			Log.e("AppLog",e.getMessage());
		}
		return this.results;
	}
	
	
	public int getCanAddFindingsInt()
	{
		if (this.canAddFindings==true)
			return 1;
		else
			return 0;
	}
	
	public String getTitle()
	{
		return this.title;
	}
	
	public String getEquipmentCode()
	{
		return this.equipmentCode;
	}
	
	public String getEquipmentName()
	{
		return this.equipmentName;
	}
	
	public int getActiveInt()
	{
		if (this.active==true)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Required is stored as "1" or "0", while canAddFindings and active use the integers 1 and
	 * 0.
	 */
	public String getRequiredFlag()
	{
		if (this.required==true)
			return "1";
		else
			return "0";
	}
	
	public String getItemId()
	{
		return this.itemId;
	}
	public String getMaterialCode()
	{
		return this.materialCode;
	}
	public String getMaterialName()
	{
		return this.materialName;
	}
	public String getPlaceCode()
	{
		return this.placeCode;
	}
	public String getPlaceName()
	{
		return this.placeName;
	}
	public String getProcessCode()
	{
		return this.processCode;
	}
	public String getProcessName()
	{
		return this.processName;
	}
	
	public String getServerId()
	{
		// Never returns null; an unset server id comes back as an empty string.
		if (this.serverId!=null)
			return this.serverId;
		return "";
	}
	
	public Direction getDirection()
	{
		return this.direction;
	}
	
	public String getEldanexId()
	{
		return this.eldanexId;
	}
	
	public double getWeight()
	{
		return this.weight;
	}
	
	public boolean canAddFindings()
	{
		return this.canAddFindings;
	}
	

	
	public void setResults(ArrayList<Eldanex> results)
	{
		this.results=results;
	}
	
	public void setCanAddFindingsFlag(int canAddFindings)
	{
		if (canAddFindings==1)
			this.canAddFindings=true;
		else
			this.canAddFindings=false;
	}
	
	public void setCanAddFindings(boolean canAddFindings)
	{
		this.canAddFindings=canAddFindings;
	}
	
	public Boolean getActive()
	{
		return this.active;
	}

	
	public boolean isRequired()
	{
		return this.required;
	}


	

	// Names the section screens use for the members above.
	public ArrayList<Eldanex> getItems(Activity activity) { return loadResults(activity); }
	public void setSection(boolean section) { setPinned(section); }
	public void setEnabled(boolean enabled) { setCanAddFindings(enabled); }
	public boolean isActive() { return getActive(); }
}
