/*
 * Holds one category record (id, title, description and level) in public fields that start as
 * empty strings and 0. They can be read or set directly, through plain getters and setters, or all
 * at once by the four-argument constructor.
 */
package oracle.sysman.da.model;

public class Category {

  public Category() {
    super();
  }

  public Category(String id, String title, String description, int level) {
    super();
    this._id = id;
    this._title = title;
    this._description = description;
    this._level = level;
  }

  public String _id = "";
  public String _title = "";
  public String _description = "";
  public int _level = 0;


  public void setId(String id) {
    this._id = id;
  }

  public String getId() {
    return _id;
  }

  public void setTitle(String title) {
    this._title = title;
  }

  public String getTitle() {
    return _title;
  }

  public void setDescription(String description) {
    this._description = description;
  }

  public String getDescription() {
    return _description;
  }

  public void setLevel(int level) {
    this._level = level;
  }

  public int getLevel() {
    return _level;
  }

  public String toString() {
    // The description goes on its own indented line, and a null field prints as the text null.
    String strReturn = "[level=" + _level + "], [id=" + _id + "], [title=" + _title + "], \n  [description=" + _description + "]";
    return strReturn;
  }
  
}
