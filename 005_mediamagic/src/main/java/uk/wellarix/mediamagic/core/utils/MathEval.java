/*
 * Validates and evaluates arithmetic strings of digits, decimal points and the four operators,
 * applying the operators strictly left to right, so "2+3*4" gives 20. checkSyntax scans the
 * characters on its own. Both evaluators share one token walk and assume an operand, operator,
 * operand sequence, which is why callers check the syntax first.
 */
package uk.wellarix.mediamagic.core.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.StringTokenizer;

// Checks and evaluates simple arithmetic expressions strictly from left
// to right, without operator precedence.

public class MathEval {
    /**
     * opCount counts the operator characters since the last digit, starting at 1 as if the string
     * followed an operator; any other character, a space included, fails.
     */
    public static boolean checkSyntax(String inputString) {
    	int opCount = 1;
    	boolean hasDec = false;
    	for (int i = 0; i < inputString.length(); i++) {
			switch (inputString.charAt(i)) {
			case '*':
			case '/':
				// Needs a digit just before it, so a leading "*" or "2+*3" fails.
				if (opCount++ > 0) {
				System.out.printf("OpCount : %s  -- char: %s\n",opCount,inputString.charAt(i));
			    	 return false;
				}
				hasDec = false;
				break;
			case '+':
			case '-':
				// A sign may follow a digit or one operator, so "2*-3" passes and "2*--3" fails.
				if (opCount++ > 1)  {
					System.out.printf("OpCount : %s  -- char: %s\n",opCount,inputString.charAt(i));
					
					return false;
				}
				hasDec=false;
				break;
			case '.':
				// Adding 2 allows a point after a digit (0 to 2) or after one operator (1 to 3),
				// but not after two (2 to 4); hasDec, reset only by operators, rejects "2.5.3".
				opCount += 2;
				if (opCount > 3 || hasDec) {
				System.out.printf("OpCount : %s  -- char: %s\n",opCount,inputString.charAt(i));

					return false;
				}
				hasDec=true;
				break;
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				opCount = 0;
				break;
			default:
				return false;
				
			}
		}
    	// The string must end on a digit, so "2+", "2." and the empty string fail.
    	if (opCount >0 ) 
    		return false;
    	return true;
    }
	public static double evaluateDouble(String inputString) {
		// Delimiters come back as tokens, so "2*-3" yields 2, *, -, 3; a sign after an operator is
		// glued onto the next number.
		StringTokenizer tokens = new StringTokenizer(inputString, "+-/*", true);
		String tok1;
		if ((tok1=tokens.nextToken()).equals("+")) {
			tok1=tokens.nextToken();
		} else if (tok1.equals("-")) {
			tok1 = "-" + tokens.nextToken();
		}
		double result = Double.valueOf(tok1);
		// Malformed input either runs out of tokens or fails number parsing, and then throws.
		while (tokens.hasMoreTokens()) {
	       //get the operator
	       tok1 = tokens.nextToken();
	       String tok2 = tokens.nextToken();
	       if (tok2.equals("+")) {
				tok2=tokens.nextToken();
			} else if (tok2.equals("-")) {
				tok2 = "-" + tokens.nextToken();
			}
	
	       switch (tok1.charAt(0)) {
	       	case '+': result = result+Double.valueOf(tok2); break;
	       	case '-': result = result-Double.valueOf(tok2); break;
	       	case '*': result = result*Double.valueOf(tok2); break;
	       	case '/': result = result/Double.valueOf(tok2); break;
	       }
		}
		return result;
	}
	
	/**
	 * Same walk as evaluateDouble, with each step rounded to mc; a zero divisor throws
	 * ArithmeticException where the double version gives infinity.
	 */
	public static BigDecimal evaluateBigDecimal(MathContext mc, String inputString) {
		StringTokenizer tokens = new StringTokenizer(inputString, "+-/*", true);
		String tok1;
		if ((tok1=tokens.nextToken()).equals("+")) {
			tok1=tokens.nextToken();
		} else if (tok1.equals("-")) {
			tok1 = "-" + tokens.nextToken();
		}
		BigDecimal result = new BigDecimal(tok1);
		while (tokens.hasMoreTokens()) {
	       //get the operator
	       tok1 = tokens.nextToken();
	       String tok2 = tokens.nextToken();
	       if (tok2.equals("+")) {
				tok2=tokens.nextToken();
			} else if (tok2.equals("-")) {
				tok2 = "-" + tokens.nextToken();
			}
	
	       switch (tok1.charAt(0)) {
	       	case '+': result = result.add(new BigDecimal(tok2),mc); break;
	       	case '-': result = result.subtract(new BigDecimal(tok2),mc); break;
	       	case '*': result = result.multiply(new BigDecimal(tok2),mc); break;
	       	case '/': result = result.divide(new BigDecimal(tok2),mc); break;
	       }
		}
		return result;
	}

	
	
   public static void main(String[] args) {
	   String[] check = new String[] {"0.15",".15","2*0.5","2*.5","2..3+3.0","2.5*0.3/.2"};
	   for (String s: check) {
		   try {
		   System.out.println("+" + s + " --> " + checkSyntax(s));
		   System.out.println("=" + s + " --> " + evaluateDouble(s));
		   } catch (RuntimeException e) {
			   
		   }
	   }
   }
}
