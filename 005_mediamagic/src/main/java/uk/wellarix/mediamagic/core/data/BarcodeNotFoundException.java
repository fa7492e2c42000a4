package uk.wellarix.mediamagic.core.data;

/**
 * thrown to indicate a specific barcode has not been found
 */
public class BarcodeNotFoundException extends DataSetException {

	private static final long serialVersionUID = -1943556800209277452L;

	/**
	 * @param barcode
	 */
	public BarcodeNotFoundException(String barcode) {
		// A null barcode appears in the message as "null".
		super("Unknown barcode " + barcode);
	}

}
