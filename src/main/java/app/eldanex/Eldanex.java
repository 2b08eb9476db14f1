/*
 * Holds one record's answer state: question text, labels, a sound path, time fields, flags and
 * three photo slots, each with photo, original and layer paths. setDate and setTime mark the
 * record as answered by setting dateType to R, and getDate and getDateTime return null for any
 * other type. isLocked decides whether the record can be edited from dateType, type and required,
 * and reset returns an answered record to type B. deleteAttachments removes the files through
 * StorageUtil and then the row, and isSaved writes the record. Every database call follows the
 * same order: DbManager.getInstance, getSelf, the operation, then doNothing.
 */
package app.eldanex;

import android.content.Context;
import android.database.SQLException;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.core.StorageUtil;

/**
 * Serializable data holder for one eldanex record. Most string fields start empty rather than
 * null, but uuid and serverId start null, so use getUuid and getServerId when an empty string is needed.
 */
public class Eldanex implements Serializable {
	/**
	 * The Eldanex Class
     * This is the data container (MVC)
     * 
	 */
	public String uuid;
	/**
	 * R is the type that setDate and setTime assign and that getDate and getDateTime require. B is
	 * the default, the type reset restores, and the only type isLocked can leave unlocked.
	 */
	public enum DateType {R,F,N,B;
		// a scanned code is an answer given, stored as R
		public static final DateType SCANNED = R;
	}
	public Boolean modified=false;
	public Boolean favorite=false;
	public Boolean archived=false;
	public String sectionId="";
	public String questionText="";
	public String firstPhotoPath="";
	public String firstOriginalPath="";
	public String firstLayerPath="";
	public String soundPath="";
	public String comments="";
	public String templateItemId="";
	/**
	 * The rating is kept as a string and read and written through getPriority and setPriority;
	 * reset puts it back to "0".
	 */
	public String rating = "0";
	public DateType dateType=DateType.B;
	/**
	 * This starts null, but reset sets it to "" rather than back to null.
	 */
	public String serverId;
	public String labelOne="";
	public String labelTwo="";
	public String labelThree="";
	/**
	 * The time parts are doubles, but setDate and setTime take ints and getDateTime casts them
	 * back with (int), which truncates; for example, 9.7 becomes 9.
	 */
	public double hour = 0;
	public double minute = 0;
	public double day = 0;
	/**
	 * Types are compared as strings against "1" to "12" in isLocked and reset, so "01" matches
	 * none of them.
	 */
	public String type="1";
	public int order=1;
	public String secondLayerPath="";
	public String secondOriginalPath="";
	public String secondPhotoPath="";
	public String thirdLayerPath="";
	public String thirdOriginalPath="";
	public String thirdPhotoPath="";
	public String extendedDesc="";
	public boolean required=false;
	
	public Eldanex()
	{
	}
	
	public String getTemplateItemId()
	{
		return templateItemId;
	}
	
	public String getLabelOne()
	{
		return labelOne;
	}
	
	public String getLabelTwo()
	{
		return labelTwo;
	}
	
	public String getLabelThree()
	{
		return labelThree;
	}
	
	public String getServerId()
	{
		if (serverId!=null)
			return serverId;
		else
			return "";
	}
	
	/**
	 * Only the hour of day and the minute are replaced on a calendar for the current moment, so
	 * the date, seconds and milliseconds stay as they are now. For example, hour 14.0 and minute
	 * 30.0 give today at 14:30 with the current seconds.
	 */
	public GregorianCalendar getDateTime ()
	{
		
		if (this.dateType!=DateType.R)
			return null;
		GregorianCalendar calendar=new GregorianCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, (int) this.hour);
		calendar.set(Calendar.MINUTE, (int) this.minute);
		return calendar;
	}
	
	public DateType getDateType()
	{
		return this.dateType;
	}
	
	public String getSoundPath()
	{
		return this.soundPath;
	}
		
	public int getOrder()
	{
		return this.order;
	}
	
	/**
	 * Returns true for any date type other than B, whatever editUnlocked is. With B, types 1 to 5
	 * and 8 to 12 are locked unless the record is required or editUnlocked is true. Every other
	 * type, such as "6" or "7", is always locked.
	 */
	public  boolean isLocked(boolean editUnlocked)
	{
		if (this.dateType!=DateType.B)
			return true;
		else
		{
			// compareTo(...)==0 is string equality here; a null type would throw
			// NullPointerException.
			if ((this.type.compareTo("1")==0) ||
					(this.type.compareTo("2")==0) ||
					(this.type.compareTo("3")==0) ||
					(this.type.compareTo("4")==0) ||
					(this.type.compareTo("5")==0) ||
					(this.type.compareTo("8")==0) ||
					(this.type.compareTo("9")==0) ||
					(this.type.compareTo("10")==0) ||
					(this.type.compareTo("12")==0)  ||
					(this.type.compareTo("11")==0)) {
				
				// For example, type "3" that is not required is locked when editUnlocked is false
				// and unlocked when it is true; a required one is always unlocked.
				if ((!this.isRequired() && !editUnlocked))
					return true;
				else
					return false;
				}
			else
				return true;
		}
		
	}
	
	public Boolean getFavorite()
	{
		return this.favorite;
	}
	
	public Boolean getArchived()
	{
		return this.archived;
	}
	
	public boolean isRequired()
	{
		return this.required;
	}
	
	
	public void setUuid(String uuid)
	{
		this.uuid=uuid;
	}
	
	public void setComments(String comments)
	{
		this.comments=comments;
	}
	
	
	/**
	 * The third argument is stored in day. Like setTime, this marks the record as answered (R).
	 */
	public void setDate(int hour, int minute, int date)
	{
		this.hour = hour;
		this.minute = minute;
		this.day = date;
		this.dateType=DateType.R;
	}
	
	public void setQuestionText(String questionText)
	{
		this.questionText=questionText;
	}
	
	public void setExtendedDesc(String path)
	{
		this.extendedDesc=path;
	}


	public void setExtendedDescription(String text) { setExtendedDesc(text); }
	
	/**
	 * Only exactly 1 sets the flag; 0, 2 and -1 all clear it. getFavoriteInt gives the 1 or 0 form
	 * back, and setArchived with getArchivedInt follows the same rule.
	 */
	public void setFavorite(int favorite)
	{
		if (favorite==1)
			this.favorite=true;
		else
			this.favorite=false;
	}
	
	public void setArchived(int archived)
	{
		if (archived==1)
			this.archived=true;
		else
			this.archived=false;
	}
	
	/**
	 * Unlike setDate, this leaves day unchanged.
	 */
	public void setTime (int hour, int minute)
	{
		this.hour=hour;
		this.minute=minute;
		this.dateType=DateType.R;
	}
	
	public void setSectionId(String sectionId)
	{
		this.sectionId=sectionId;
	}
	
	public void setHour(double hour)
	{
		this.hour=hour;
	}
	
	public void setMinute(double minute)
	{
		this.minute=minute;
	}
	
	public void setDay(double day)
	{
		this.day=day;
	}
	
	public void setFirstPhotoPath(String path)
	{
		this.firstPhotoPath=path;
	}
	
	/**
	 * Leaves uuid, type, order, day, sectionId, questionText, templateItemId, favorite, required,
	 * extendedDesc and labels one and two unchanged.
	 */
	public void reset()
	{
		firstPhotoPath="";
		firstOriginalPath="";
		firstLayerPath="";
		soundPath="";
		comments="";
		secondLayerPath="";
		secondOriginalPath="";
		secondPhotoPath="";
		thirdLayerPath="";
		thirdOriginalPath="";
		thirdPhotoPath="";
		rating="0";
		archived=false;
		modified=false;
		serverId="";
		dateType=DateType.B;
		labelThree="";
		// The hour is kept for types "1" and "2" and zeroed for all others.
		if (!((this.type.compareTo("1")==0) ||
				(this.type.compareTo("2")==0)))
			this.hour=0;
		// The minute is kept for types "1", "2", "4", "6" and "11". So type "4" keeps its minute
		// but loses its hour, while type "3" loses both.
		if (!(((this.type.compareTo("1")==0) ||
				(this.type.compareTo("2")==0)) || 
				(this.type.compareTo("4")==0)||
				(this.type.compareTo("11")==0) ||
				(this.type.compareTo("6")==0)))
			this.minute=0;
	}
	
	public void setType(String type)
	{
		this.type=type;
	}
	
	
	public void setSecondPhotoPath(String path)
	{
		this.secondPhotoPath=path;
	}
	
	/**
	 * If storage is unavailable, no file and no record is removed, and the result is false. The
	 * result reflects only the last deleteFile call made, so a later success hides an earlier
	 * failure. The sound path is also passed to deleteFile.
	 */
	public Boolean deleteAttachments(Context ctx)
	{
		// Because ok starts false, a record with no attachment paths returns false even when
		// storage is writable.
		Boolean ok=false;
		if (StorageUtil.isExternalStorageWritable())
		{
			
			// Each path is passed on only when it is non-null and non-empty, and is cleared right
			// after, so calling this again skips files that were already handled.
			if (this.getFirstLayerPath()!=null && this.getFirstLayerPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getFirstLayerPath());
				this.setFirstLayerPath("");
			}
			if (this.getSecondLayerPath()!=null && this.getSecondLayerPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getSecondLayerPath());
				this.setSecondLayerPath("");
			}
			if (this.getThirdLayerPath()!=null && this.getThirdLayerPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getThirdLayerPath());
				this.setThirdLayerPath("");
			}
			if (this.getFirstPhotoPath()!=null && this.getFirstPhotoPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getFirstPhotoPath());
				this.setFirstPhotoPath("");
			}
			if (this.getFirstOriginalPath()!=null && this.getFirstOriginalPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getFirstOriginalPath());
				this.setFirstOriginalPath("");
			}
			if (this.getSecondPhotoPath()!=null && this.getSecondPhotoPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getSecondPhotoPath());
				this.setSecondPhotoPath("");
			}
			if (this.getSecondOriginalPath()!=null && this.getSecondOriginalPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getSecondOriginalPath());
				this.setSecondOriginalPath("");
			}
			if (this.getThirdPhotoPath()!=null && this.getThirdPhotoPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getThirdPhotoPath());
				this.setThirdPhotoPath("");
			}
			if (this.getThirdOriginalPath()!=null && this.getThirdOriginalPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getThirdOriginalPath());
				this.setThirdOriginalPath("");
			}
			if (this.getSoundPath()!=null && this.getSoundPath().length()>0)
			{
				ok=StorageUtil.deleteFile(ctx,this.getSoundPath());
			}
			// now delete this record
			try
			{
			// The row delete, keyed by uuid, runs only when storage was writable. A SQLException
			// is ignored and does not change ok, so the result tells nothing about the row.
			DbManager dbManager=DbManager.getInstance();
			dbManager.getSelf();
			dbManager.deleteBehaviour(this.uuid);
			dbManager.doNothing();
			}
			catch(SQLException e)
			{
				
			}
		}
		return ok;
	}
	
	public void setThirdPhotoPath(String path)
	{
		this.thirdPhotoPath=path;
	}
	
	
	/**
	 * Removes only the files of the first photo (original, layer) and keeps the record. The result
	 * reflects the last deleteFile call made.
	 */
	public Boolean deleteSomeAttachments(Context ctx)
	{
		Boolean ok=false;
		if (StorageUtil.isExternalStorageWritable())
		{
			
				// The first slot is cleared in the order original, photo, layer; the second and
				// third slots and the sound path are left as they are.
				if (this.getFirstOriginalPath()!=null && this.getFirstOriginalPath().length()>0)
				{
					ok=StorageUtil.deleteFile(ctx,this.getFirstOriginalPath());
					this.setFirstOriginalPath("");
				}
				// delete this attachment
				if (this.getFirstPhotoPath()!=null && this.getFirstPhotoPath().length()>0)
				{
					ok=StorageUtil.deleteFile(ctx,this.getFirstPhotoPath());
					this.setFirstPhotoPath("");
				}
				// delete this attachment
				if (this.getFirstLayerPath()!=null && this.getFirstLayerPath().length()>0)
				{
					ok=StorageUtil.deleteFile(ctx,this.getFirstLayerPath());
					this.setFirstLayerPath("");
				}
		
		}
		return ok;
	}
	
	
	public void setFirstLayerPath(String path)
	{
		this.firstLayerPath=path;
	}
	
	/**
	 * A null uuid comes back as "", so callers can compare or concatenate without a null check.
	 */
	public String getUuid()
	{
		if (this.uuid==null)
			return "";
		return this.uuid;
	}
	
	public void setSecondLayerPath(String path)
	{
		this.secondLayerPath=path;
	}
	
	public String getComments()
	{
		return this.comments;
	}
	
	public void setThirdLayerPath(String path)
	{
		this.thirdLayerPath=path;
	}
	
	/**
	 * This returns null unless dateType is R, as set by setDate or setTime.
	 */
	public GregorianCalendar getDate ()
	{
		if (this.dateType!=DateType.R)
			return null;
		return new GregorianCalendar((int) this.hour,(int) this.minute,(int) this.day);
	}
	
	public void setFirstOriginalPath(String path)
	{
		this.firstOriginalPath=path;
	}
	
	public String getQuestionText()
	{
		return this.questionText;
	}
	
	public void setSecondOriginalPath(String path)
	{
		this.secondOriginalPath=path;
	}
	
	/**
	 * A null value is replaced with "" in the field itself, so later direct reads of extendedDesc
	 * also see "".
	 */
	public String getExtendedDesc()
	{
		if (this.extendedDesc==null)
			this.extendedDesc="";
		return this.extendedDesc;
	}
	
	public void setThirdOriginalPath(String path)
	{
		this.thirdOriginalPath=path;
	}
	
	public int getFavoriteInt()
	{
		
		if (this.favorite==true)
			return 1;
		else
			return 0;
	}
	
	public  void setPriority(String rating)
	{
		this.rating=rating;
	}
	
	public int getArchivedInt()
	{
		if (this.archived==true)
			return 1;
		else
			return 0;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public String getSectionId()
	{
		return this.sectionId;
	}
	
	public void setTemplateItemId(String templateItemId)
	{
		this.templateItemId=templateItemId;
	}
	
	/**
	 * This gives required as the string "1" or "0", while favorite and archived have integer
	 * forms.
	 */
	public String getRequiredFlag()
	{
		if (this.required==true)
			return "1";
		else
			return "0";
	}
	
	
	public void setRequired(boolean flag)
	{
		this.required=flag;
	}
	
	public double getHour ()
	{
		return this.hour;
	}
	
	public void setLabelOne(String label)
	{
		this.labelOne=label;
	}
	
	public double getMinute ()
	{
		return this.minute;
	}
	
	public void setLabelTwo(String label)
	{
		this.labelTwo=label;
	}
	
	public double getDay ()
	{
		return this.day;
	}
	
	public void setLabelThree(String label)
	{
		this.labelThree=label;
	}
	
	public String getFirstPhotoPath()
	{
		return this.firstPhotoPath;
	}
	
	public void setServerId(String serverId)
	{
		this.serverId=serverId;
	}
	
	/**
	 * As with the other second and third getters, a null path is replaced with "" in the field as
	 * well as in the result.
	 */
	public String getSecondPhotoPath()
	{
		if (this.secondPhotoPath==null)
			this.secondPhotoPath="";
		return this.secondPhotoPath;
	}
	
	public void setDateType(DateType dateType)
	{
		this.dateType=dateType;
	}
	
	public String getThirdPhotoPath()
	{
		if (this.thirdPhotoPath==null)
			this.thirdPhotoPath="";
		return this.thirdPhotoPath;
	}
	
	public void setSoundPath(String soundPath)
	{
		this.soundPath=soundPath;
	}
	
	public String getFirstLayerPath()
	{
		return this.firstLayerPath;
	}
	
	public void setOrder(int order)
	{
		this.order=order;
	}
	
	public String getSecondLayerPath()
	{
		if (this.secondLayerPath==null)
			this.secondLayerPath="";
		return this.secondLayerPath;
	}
	
	/**
	 * This writes the record through updateBehaviour and reports true only when the returned row
	 * id is above 0. Any exception, not only SQLException, is caught and gives false.
	 */
	public Boolean isSaved(Context ctx)
	{
		// save myself in the eldanex database
		Boolean result=false;
		try
		{
			DbManager dbManager=DbManager.getInstance();
			dbManager.getSelf();
			long rowId=dbManager.updateBehaviour(this);
			if (rowId>0)
				result=true;
			dbManager.doNothing();
		}
		catch (Exception e)
		{}
		return result;
	}

	
	
	public String getThirdLayerPath()
	{
		if (this.thirdLayerPath==null)
			this.thirdLayerPath="";
		return this.thirdLayerPath;
	}
	/**
	 * Unlike the second and third original getters, this can return null when the path was set to null.
	 */
	public String getFirstOriginalPath() {
		return this.firstOriginalPath;
	}
	public String getSecondOriginalPath() {
		if (this.secondOriginalPath==null)
			this.secondOriginalPath="";
		return this.secondOriginalPath;
	}
	public String getThirdOriginalPath() {
		if (this.thirdOriginalPath==null)
			this.thirdOriginalPath="";
		return this.thirdOriginalPath;
	}

	public String getPriority() {
		return this.rating;
	}
	
	

	// Names the finding screens use: the id, and the help text (extended_desc).
	public String getId() { return getUuid(); }
	/**
	 * This goes through getExtendedDesc, so it never returns null.
	 */
	public String getInformation() { return getExtendedDesc(); }
	public void setDetail(String text) { setExtendedDesc(text); }
	/**
	 * This returns labelThree, which reset clears.
	 */
	public String getSignatureText() { return getLabelThree(); }
}
