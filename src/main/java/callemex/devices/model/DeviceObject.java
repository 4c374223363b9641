/*
 * ORMLite entity for one node of a tree, stored in table device_object and keyed by uid. The
 * persisted columns hold names, image, update time, group flag, parent uid, search category and an
 * order number. selected, expanded, children, favourite and parentName carry no annotation, so
 * they live only in memory. A node points to its parent through parentUid, while children is a
 * separate in-memory list filled by addChild or setChildren.
 */
package callemex.devices.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;

@DatabaseTable(tableName = "device_object")
public class DeviceObject {
	
	/**
	 * Primary key; ORMLite finds, updates and deletes the row by this value.
	 */
	@DatabaseField(columnName = "uid", id = true)
	private String uid;
	
	@DatabaseField(columnName = "name", dataType = DataType.STRING)
	private String name;
	
	@DatabaseField(columnName = "groupName", dataType = DataType.STRING)
	private String groupName;
	
	@DatabaseField(columnName = "image", dataType = DataType.STRING)
	private String image;
	
	@DatabaseField(columnName = "lastUpdateTime", dataType = DataType.DATE)
	private Date lastUpdateTime;
	
	@DatabaseField(columnName = "isGroup", dataType = DataType.BOOLEAN)
	private boolean isGroup;
	
	@DatabaseField(columnName = "parentUid", dataType = DataType.STRING)
	private String parentUid;
	
	/**
	 * Defaults to OTHER and is stored as the constant's name, so renaming a SearchObjectEnum
	 * constant breaks reading existing rows.
	 */
	@DatabaseField(columnName = "searchObjectEnum", dataType = DataType.ENUM_STRING)
	private SearchObjectEnum searchObjectEnum = SearchObjectEnum.OTHER;
	
	@DatabaseField(columnName = "questionUid", dataType = DataType.STRING)
	private String questionUid;
	
	/**
	 * Plain int column; it reads as 0 when never set.
	 */
	@DatabaseField(columnName = "no", dataType = DataType.INTEGER)
	private int no;
	
	/**
	 * This field and the ones below have no annotation, so ORMLite neither saves nor loads them;
	 * after a load they hold their defaults (false, an empty list, null).
	 */
	private boolean selected;
	
	private boolean expanded;

	/**
	 * Starts empty so addChild works on a fresh object; getChildren hands out this same list, so
	 * callers can change it in place.
	 */
	private ArrayList<DeviceObject> children = new ArrayList<DeviceObject>();

	private boolean favourite;
	
	private String parentName;
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
	
	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public String getParentUid() {
		return parentUid;
	}

	public void setParentUid(String parentUid) {
		this.parentUid = parentUid;
	}
	
	public SearchObjectEnum getSearchObjectEnum() {
		return searchObjectEnum;
	}
	
	public void setSearchObjectEnum(SearchObjectEnum searchObjectEnum) {
		this.searchObjectEnum = searchObjectEnum;
	}
	
	public String getQuestionUid() {
		return questionUid;
	}
	
	public void setQuestionUid(String questionUid) {
		this.questionUid = questionUid;
	}
	
	public int getNo() {
		return no;
	}
	
	public void setNo(int no) {
		this.no = no;
	}
	
	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public ArrayList<DeviceObject> getChildren() {
		return children;
	}

	/**
	 * Replaces the list reference; a later addChild appends to the list given here.
	 */
	public void setChildren(ArrayList<DeviceObject> children) {
		this.children = children;
	}

	/**
	 * Appends without a duplicate check and leaves the child's parentUid unchanged.
	 */
	public void addChild(DeviceObject child) {
		children.add(child);
	}
	
	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	/**
	 * Debug text with only uid, name, lastUpdateTime, isGroup and parentUid.
	 */
	@Override
	public String toString() {
		String string = "";
		string += " uid = "				+ uid;
		string += " name = "			+ name;
		string += " lastUpdateTime = "	+ lastUpdateTime;
		string += " isGroup = "			+ isGroup;
		string += " parentUid = "		+ parentUid;
		return string;
	}

}
