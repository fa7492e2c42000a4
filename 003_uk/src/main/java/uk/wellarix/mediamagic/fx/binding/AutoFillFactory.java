/*
 * Maps an entity class and property name to an autocomplete source; the nested Null implementation
 * always returns null.
 */
package uk.wellarix.mediamagic.fx.binding;

@FunctionalInterface
public interface AutoFillFactory
{
	public AutoFill<?> createAutoFill(final Class<?> entityClass, final String property);

	public static class Null implements AutoFillFactory

	{
		@Override
		public AutoFill<?> createAutoFill(final Class<?> entityClass, final String property)
		{
			return null;
		}
	}

}
