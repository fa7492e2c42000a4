package uk.wellarix.mediamagic.javapos;

import java.util.Map;

/**
 * The methods that must be implemented by all cash drawer type.
 *
 */
public interface CashDrawerAdaptor
{
  /**
   * Sets up the cash draw attributes to support the drawer.
   *
   * @param attr The attributes settings used by the actual cash drawer type.
   * @throws Exception If one or all of the attributes are incorrect.
   */
  void setDrawerAttributes(Map<String, String> attr) throws Exception;

  // -----------------------------------------------------------------------------

  /**
   * Kicks the cash drawer.
   *
   * @throws Exception If a communication error occurs
   */
  void openDrawer() throws Exception;

  // -----------------------------------------------------------------------------

  /**
   * Creates the connection to the cash drawer.
   *
   * @throws Exception if a connection can't be made to the attached cash drawer
   *                   due to some type of setup problem.
   */
  void open() throws Exception;

  // -----------------------------------------------------------------------------

  void close() throws Exception;
}
