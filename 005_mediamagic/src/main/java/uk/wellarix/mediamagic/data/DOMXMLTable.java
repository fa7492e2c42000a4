/*
 * Builds an XML DOM document under one root element from DataSet cells and writes it out indented.
 * Cell text comes from DataUtils.toString, and element names come from the NodeRenamer, which
 * keeps names unchanged by default. A cell whose text is null produces no element. Writing
 * replaces the document with a fresh, empty one, so the same object can build successive outputs.
 */
package uk.wellarix.mediamagic.data;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.wellarix.mediamagic.core.data.DataSet;

public class DOMXMLTable {
	
	private Document document;
	private Element root;
	private String rootName;
	private NodeRenamer nodeRenamer=new DefaultRenamer();
	
	/**
	 * The document exists as soon as the object is built, so tags can be added right away.
	 */
	public DOMXMLTable(String rootName) throws ParserConfigurationException {
		this.rootName=rootName;
		createNewDocument();
	}
	
	public Element getRoot() {
		return root;
	}
	
	public NodeRenamer getNodeRenamer() {
		return nodeRenamer;
	}
	public void setNodeRenamer(NodeRenamer nodeRenamer) {
		this.nodeRenamer = nodeRenamer;
	}

	/**
	 * Replaces both document and root. Elements made earlier belong to the old document and cannot
	 * be appended to the new one.
	 */
	private void createNewDocument() throws ParserConfigurationException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		document=documentBuilder.newDocument();
		root=document.createElement(rootName);
		document.appendChild(root);
	}
	
	private Element createCellElement(DataSet ds,int row,String col) {
		// A null string means the cell is skipped by every caller.
		String strValue=DataUtils.toString(ds.getMetaData().getColumnType(col),ds.getValueAt(row,col));
		if (strValue!=null) {
			Element cell=document.createElement(getNodeRenamer().translateName(col));
			cell.appendChild(document.createTextNode(strValue));
			return cell;
		}
		return null;
	}
	
	public void addTag(String name,String value) {
		Element cell=document.createElement(name);
		cell.appendChild(document.createTextNode(value));
		root.appendChild(cell);
	}
	
	/**
	 * The element is created but not attached; the caller must append it.
	 */
	public Element tag(String name) {
		return document.createElement(name);
	}
	
	public void add(DataSet ds,String name,String ... columnNames) {
		// Checks every column name before building anything, so a bad name leaves the document
		// unchanged.
		for (String columnName:columnNames) if (!ds.getMetaData().columnExists(columnName)) throw new IllegalArgumentException("Column '"+columnName+"' does not exist.");
		int rows=ds.getRowCount();
		Element main=tag(name);
		for (int i=0;i<rows;i++) {
			// Each row becomes a "row" child holding one element per non-null cell. With zero rows
			// the named element stays empty but is still appended.
			Element row=create(ds,"row",i,columnNames);
			main.appendChild(row);
		}
		root.appendChild(main);
	}

	/**
	 * Does not validate column names and does not attach the result to the root.
	 */
	public Element create(DataSet ds,String name,int rowIndex,String ... columnNames) {
		Element main=document.createElement(name);
		for (String j:columnNames) {
			Element e=createCellElement(ds,rowIndex,j);
			if (e!=null) main.appendChild(e);
			else System.out.println("Writing a null");
		}
		return main;
	}


	/**
	 * Cells go straight under the root, with no wrapper element.
	 */
	public void add(DataSet ds,int rowIndex,String ... columnNames) {
		for (String columnName:columnNames) if (!ds.getMetaData().columnExists(columnName)) throw new IllegalArgumentException("Column '"+columnName+"' does not exist.");
		for (String j:columnNames) {
			Element e=createCellElement(ds,rowIndex,j);
			if (e!=null) root.appendChild(e);
		}
	}
    
	/**
	* Writes this document to the stream
	*/    
    public void write(StreamResult result) throws TransformerException, ParserConfigurationException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(document);
		transformer.transform(source, result);
		// Resets after writing, so a second write without new additions outputs only an empty
		// root. References from getRoot taken earlier point to the old document.
		createNewDocument();
	}
    
	/**
	* Writes this document to the stream
	*/    
	public void write(OutputStream out) throws TransformerException, ParserConfigurationException {
		write(new StreamResult(out));
    }
    
    public interface NodeRenamer {
    	public String translateName(String name);
    }
    public static class DefaultRenamer implements NodeRenamer {
   		public String translateName(String name) {
   			return name;
   		}
    }
}
