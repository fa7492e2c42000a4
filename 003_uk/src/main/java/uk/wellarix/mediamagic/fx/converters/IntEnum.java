package uk.wellarix.mediamagic.fx.converters;

/**
 * An enum that carries a fixed int value, so it can be stored and looked up
 * by that value rather than by its name.
 * Because most enums start at some value and increase in steps of 1, the
 * lookup first tries the direct index before checking every constant.
 */
public interface IntEnum {

	public int getValue();

	public static <F extends Enum<F> & IntEnum> F valueOf(Class<F> type, int value) {
		F[] constants = type.getEnumConstants();
		// Needs at least one constant; an empty enum throws ArrayIndexOutOfBoundsException here.
		int first = constants[0].getValue();
		int index = value - first;
		// With values 10, 11, 12, a lookup of 12 gives index 2 and skips the loop.
		if (0 <= index && index < constants.length) {
			if(constants[index].getValue() == value)
				return constants[index];
		}
		// default: loop and check them all
		for(F e : constants)
			if(e.getValue() == value)
				return e;
		return null;
	}

}
