/*
 * Streams DataSet contents as XML through a StAX XMLStreamWriter, and can also write an XML Schema
 * that describes them. A constructor opens the document and, when a data set name is given, a root
 * element that close() later ends; everything written in between goes inside that root. add and
 * addDataSet write one element per row, whose children are that row's non-null cells, named
 * through the shared NodeRenamer. addSchema writes matching xs element declarations. Callers must
 * pair each writeStartElement with a writeEndElement before close(), and may attach an IProgress
 * to follow row export.
 */
package uk.wellarix.mediamagic.data;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;

/**
 * This class provides a way to stream data to an XML file.
 *
 */
public class XMLTableStreamWriter
{
  /**
   * Namespace of W3C XML Schema; addSchema and addSchemaColumn qualify every schema element with
   * it.
   */
  final String SCHEMA_URI = "http://www.w3.org/2001/XMLSchema";
  /**
   * Name of the optional root element, also used as the schema id; null means there is no wrapping
   * root, and close() then ends only the document.
   */
  final String DATASET_NAME;

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  private DOMXMLTable.NodeRenamer nodeRenamer = new DOMXMLTable.DefaultRenamer();

  /**
   * Every method appends to this one writer, which holds the open-element stack, so start and end
   * calls from all methods must nest correctly.
   */
  private final XMLStreamWriter output;

  /**
   * Optional progress sink; null skips progress reporting in the row loops.
   */
  private IProgress taskProgress = null;

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public XMLTableStreamWriter(OutputStream output, String dataSetName) throws XMLStreamException
  {
    DATASET_NAME = dataSetName;

    XMLOutputFactory factory = XMLOutputFactory.newInstance();

    // The stream writer encodes to UTF-8 itself, matching the declaration written next.
    this.output = factory.createXMLStreamWriter(output, "UTF-8");

    // The XML declaration must come before any element.
    this.output.writeStartDocument("UTF-8", "1.0");

    if (DATASET_NAME != null)
    {
      // This root element is left open until close().
      this.output.writeStartElement(DATASET_NAME);
    }
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public XMLTableStreamWriter(Writer output, String dataSetName) throws XMLStreamException
  {
    DATASET_NAME = dataSetName;

    XMLOutputFactory factory = XMLOutputFactory.newInstance();

    // Characters go straight to the Writer, so the bytes produced depend on how the caller's
    // Writer encodes them, while the declaration still says UTF-8.
    this.output = factory.createXMLStreamWriter(output);

    this.output.writeStartDocument("UTF-8", "1.0");

    if (DATASET_NAME != null)
    {
      this.output.writeStartElement(DATASET_NAME);
    }
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public XMLTableStreamWriter(OutputStream output) throws XMLStreamException
  {
    // With no root element, rows and schema are written at the document's top level.
    this(output, null);
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public XMLTableStreamWriter(Writer output) throws XMLStreamException
  {
    this(output, null);
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public DOMXMLTable.NodeRenamer getNodeRenamer()
  {
    return nodeRenamer;
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public void setNodeRenamer(DOMXMLTable.NodeRenamer nodeRenamer)
  {
    this.nodeRenamer = nodeRenamer;
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  private void writeCellElement(DataSet ds, int row, String col) throws XMLStreamException
  {
    // Converts the cell into export text according to its column type; a null result means the
    // cell gets no element at all, which the schema allows through minOccurs 0.
    String strValue = DataUtils.toExportString(ds.getMetaData().getColumnType(col), ds.getValueAt(row, col));

    if (strValue != null)
    {
      // The element name comes from the renamer, not from the raw column name.
      String columnName = getNodeRenamer().translateName(col);

      output.writeStartElement(columnName);
      // writeCharacters escapes markup characters such as < and & in the value.
      output.writeCharacters(strValue);
      output.writeEndElement();
    }
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public void writeEndElement() throws XMLStreamException
  {
    // Closes whatever element is innermost on the writer, so it must pair with an earlier
    // writeStartElement.
    output.writeEndElement();
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  /**
   * Writes the start element tag
   * @param localName
   * @throws XMLStreamException
   */
  public void writeStartElement(String localName) throws XMLStreamException
  {
    output.writeStartElement(localName);
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  /**
   * Writes characters they are XML escaped
   * @param s
   * @throws XMLStreamException
   */
  public void write(String s) throws XMLStreamException
  {
    output.writeCharacters(s);
  }

  //----------------------------------------------------------------------------

  /**
   * Adds the DataSet to the XML output tree.
   * @param ds Data to add.
   * @param name The XML Element to use as the top level item.
   * @param columnNames A list columns to show (case sensitive).
   */
  public void add(DataSet ds, String name, String... columnNames) throws XMLStreamException
  {
    // No columns given means every column, in metadata order.
    if (columnNames == null || columnNames.length == 0)
    {
      columnNames = ds.getMetaData().getColumns();
    }

    // Every requested column is checked before anything is written, so a bad name throws
    // IllegalArgumentException with the output still untouched.
    for (String c : columnNames)
    {
      if (!(ds.getMetaData().columnExists(c)))
      {
        throw new IllegalArgumentException("Column '" + c + "' does not exist.");
      }
    }

    // A null name omits the wrapper, leaving the row elements directly under the current element.
    if (name != null) output.writeStartElement(name);

    int rows = ds.getRowCount();

    for (int j = 0; j < rows; j++)
    {
      if (taskProgress != null)
      {
        // Reports the zero-based row against the last index: with 3 rows the calls are (0,2),
        // (1,2) and (2,2).
        taskProgress.updateProgress(j, rows - 1);
      }

      // Each row is wrapped in an element literally named row.
      add(ds, "row", j, columnNames);
    }
    if (name != null) output.writeEndElement();
    // The newline is written as text after the wrapper and only makes the output easier to read.
    output.writeCharacters("\n");
  }

  //----------------------------------------------------------------------------

  public void addDataSet(DataSet ds, String tableName, String... columnNames) throws XMLStreamException
  {
    if (columnNames == null || columnNames.length == 0)
    {
      columnNames = ds.getMetaData().getColumns();
    }

    for (String c : columnNames)
    {
      if (!(ds.getMetaData().columnExists(c)))
      {
        throw new IllegalArgumentException("Column '" + c + "' does not exist.");
      }
    }

    int rows = ds.getRowCount();

    for (int j = 0; j < rows; j++)
    {
      if (taskProgress != null)
      {
        taskProgress.updateProgress(j, rows - 1);
      }

      // Unlike add, there is no wrapper and each row element takes tableName, so a table of 2 rows
      // gives two sibling tableName elements.
      add(ds, tableName, j, columnNames);
    }
    output.writeCharacters("\n");
  }

  //----------------------------------------------------------------------------

  /**
   * Adds columns to the output row by row.
   * @param ds
   * @param rowIndex
   * @param cols
   * @param name
   * @throws XMLStreamException
   */

  protected void add(DataSet ds, String name, int rowIndex, String[] cols) throws XMLStreamException
  {
    // Public callers pass columns already resolved; this fallback applies only when the method is
    // called directly with none.
    if (cols == null || cols.length == 0)
    {
      cols = ds.getMetaData().getColumns();
    }

    output.writeStartElement(name);

    for (String j : cols)
    {
      // Columns are written in the order given; cells whose export string is null are skipped.
      writeCellElement(ds, rowIndex, j);
    }

    output.writeEndElement();
    output.writeCharacters("\n");
  }

  //----------------------------------------------------------------------------

  /**
   * Streams the schema to the default xsl schema namespace specified by SCHEMA_URI.
   * @param ds
   * @throws XMLStreamException
   */

  public void addSchema(DataSet ds, String name) throws XMLStreamException
  {
    // Opens xs:schema and declares the xs prefix on it; later namespace-qualified starts and the
    // type attribute prefix depend on that declaration.
    output.writeStartElement("xs", "schema", SCHEMA_URI);
    output.writeAttribute("id", DATASET_NAME);
    output.writeNamespace("xs", SCHEMA_URI);

    // Top-level element named after the data set; its choice holds the main table and each child
    // table, any number of times.
    output.writeStartElement(SCHEMA_URI, "element");
    output.writeAttribute("name", DATASET_NAME);

    output.writeStartElement(SCHEMA_URI, "complexType");
    output.writeStartElement(SCHEMA_URI, "choice");

    output.writeAttribute("minOccurs", "0");
    output.writeAttribute("maxOccurs", "unbounded");

    // The main table's declaration comes first, then one per child data set, each named by its
    // child key.
    addSchema(ds.getMetaData(), name);

    for (String child : ds.getAllChildren())
    {
      addSchema(ds.getChild(child).getMetaData(), child);
    }

    output.writeEndElement(); // choice

    output.writeEndElement(); // complexType
    output.writeEndElement(); // element
    output.writeEndElement(); // schema
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public void addSchema(DataSetMetaData md, String name) throws XMLStreamException
  {
    // Must be called inside an open choice or sequence of the schema, as addSchema(DataSet,
    // String) does.
    output.writeStartElement(SCHEMA_URI, "element");
    output.writeAttribute("name", name);

    output.writeStartElement(SCHEMA_URI, "complexType");
    output.writeStartElement(SCHEMA_URI, "sequence");

    output.writeCharacters("\n");

    // One optional element per column, in column index order.
    for (int c = 0; c < md.getColumnCount(); c++)
    {
      addSchemaColumn(md, c);
      output.writeCharacters("\n");
    }
    output.writeEndElement();   // sequence
    output.writeEndElement();   // complexType
    output.writeEndElement();   // element
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public void addSchemaColumn(DataSetMetaData md, int col) throws XMLStreamException
  {
    output.writeStartElement(SCHEMA_URI, "element");

    output.writeAttribute("name", getNodeRenamer().translateName(md.getColumnName(col)));

    String type;

    // Maps the column type to an XML Schema built-in type: the floating and percent types become
    // decimal, INTEGER, LONG and WEIGHT become int, STRING and CURRENCY become string, TIMESTAMP
    // becomes dateTime and DATE becomes date.
    switch (md.getColumnType(col))
    {
      case BIGDECIMAL:
      case DOUBLE:
      case FLOAT:
      case PERCENT_BIG_DECIMAL:
      case PERCENT_DOUBLE:
        type = "decimal";
        break;

      case INTEGER:
      case LONG:
        type = "int";
        break;

      case STRING:
        type = "string";
        break;

      case TIMESTAMP:
        type = "dateTime";
        break;

      case DATE:
        type = "date";
        break;

      case CURRENCY:
        type = "string";
        break;

      case WEIGHT:
        type = "int";
        break;

      default:
        // Unknown types stop the program only when assertions are enabled; otherwise they fall
        // back to string.
        assert (false) : "Unknown type " + md.getColumnType(col) + " -- " + md.getColumnName(col);
        type = "string";
        break;
    }

    // The prefix is looked up from the writer's namespace context, giving for example xs:decimal
    // after addSchema has declared xs.
    output.writeAttribute("type", output.getPrefix(SCHEMA_URI) + ":" + type);

    // minOccurs is 0 because null cells produce no element.
    output.writeAttribute("minOccurs", "0");

    output.writeEndElement();   // element
  }

  //----------------------------------------------------------------------------

  public void flush() throws XMLStreamException
  {
    // Pushes buffered output to the underlying target without ending the document.
    output.flush();
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public void close() throws XMLStreamException
  {
    // Ends the root opened by the constructor; an element the caller left open would be ended here
    // instead, so starts and ends must be balanced first.
    if (DATASET_NAME != null)
    {
      output.writeEndElement();
    }
    output.writeEndDocument();
    // StAX close does not close the underlying OutputStream or Writer, so the caller still owns
    // it.
    output.close();
  }

  //----------------------------------------------------------------------------
  //----------------------------------------------------------------------------

  public void setTaskProgress(IProgress taskProgress)
  {
    this.taskProgress = taskProgress;
  }
}
