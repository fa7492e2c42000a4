/*
 * Binds a target object to one row index so that a dynamic proxy can present that row as an object
 * of its own. Each call is forwarded to the target by reflection, preferring a method that takes
 * the row as an extra leading int. The nested subclass answers DataSetRow calls directly from the
 * DataSet's per-row accessors.
 */
package uk.wellarix.mediamagic.common.data;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetRow;
import uk.wellarix.mediamagic.core.utils.MArrays;

public class IndexedProxy<T> implements InvocationHandler {
	final T dataSet;
	int row;

	public IndexedProxy(T d,int r) {
		dataSet=d;
		row=r;
	}
	private Object invokeIndexedMethod(Method method, Object[] args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// getMethod finds only public methods, and throws NoSuchMethodException when no
		// int-prefixed overload exists.
		Method m=dataSet.getClass().getMethod(method.getName(),MArrays.cons(int.class, method.getParameterTypes()));
		if (m!=null) {
			return m.invoke(dataSet, MArrays.cons(row,args));
		}
		return null;
	}

	private Object invokeMethod(Method method, Object[] args) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Method m=dataSet.getClass().getMethod(method.getName(),method.getParameterTypes());
				
		if (m!=null) {
			return m.invoke(dataSet, args);
		}
		return null;
	}
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// For a call foo(x), a public foo(int, x) on the target gets the bound row; only when it
		// is missing does foo(x) run.
		try {
			return invokeIndexedMethod(method,args);
		} catch (NoSuchMethodException e) {};
		return invokeMethod(method,args);
	}
	
	public static class DataSetProxy<T extends DataSet> extends IndexedProxy<T> {
		public DataSetProxy(T d, int r) {
			super(d, r);
		}
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName=method.getName();
			// Other declaring types or names fall through to the reflective lookup.
			if (method.getDeclaringClass()==DataSetRow.class) {
				switch (methodName) {
				case "getValue":
					return dataSet.getValueAt(row, (String) args[0]);
				case "setValue":
					// The flag is unboxed, so a null flag throws.
					dataSet.setValueAt(args[0], row, (String) args[1], ((Boolean) args[2]).booleanValue());
					return null;
				case "isUpdated":
					return dataSet.isUpdated(row, (String) args[0]);
				case "getKeys":
					return dataSet.getKey(row);
				}
			}
			return super.invoke(proxy, method, args);
		}
	}
}
