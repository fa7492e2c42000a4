/*
 * Optionally appends FOR UPDATE to the parent's SQL; lock runs the query through exists only to
 * take the row locks that clause requests.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;

public class SelectForUpdate extends Finisher {
	
  boolean lockForUpdate;
	
  public SelectForUpdate(KeywordBase base,boolean lockForUpdate) {
    super(base);
    this.lockForUpdate=lockForUpdate;
  }

  @Override
  public String toSQL() {
    if(lockForUpdate) {
      return parent.toSQL()+" FOR UPDATE";
    }else {
      return parent.toSQL();
    }
  }
  
  public void lock() throws SQLException {
    exists();
  }

}
