package uk.wellarix.mediamagic.core.utils;

import java.util.ArrayList;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provide utility methods that simplify the use of Java regular expressions.
 *
 */

public class Regexp
{
   /**
    * Match a string against a regular expression.
    *
    * @param regexp expression to which the target String is matched
    * @param target sequence to match against the regular expression
    * @return array containing the capture groups from the regular expression.
    *         The first element is the entire expression, subsequent elements
    *         are the capture groups. If the expression doesn't match, null is
    *         returned.
    */
   public static String[] match(String regexp, CharSequence target)
   {
      // Delegates with no flags, so `^` and `$` anchor only at the ends of the input.
      // `matches(String, CharSequence)` uses MULTILINE instead.
      return(match(regexp, target, 0));
   }

   /**
    * Match a string against a regular expression.
    *
    * @param regexp expression to which the target String is matched
    * @param target sequence to match against the regular expression
    * @param flags matcher flags, e.g. CASE_INSENSITIVE --> See Pattern class
    * @return array containing the capture groups from the regular expression.
    *         The first element is the entire expression, subsequent elements
    *         are the capture groups. If the expression doesn't match, an
    *         empty Optional is returned.
    */
   public static Optional<String[]> matchOpt(String regexp,
                                         CharSequence target,
                                         int flags)
   {
      // The pattern is compiled on every call. A malformed expression throws
      // `PatternSyntaxException` to the caller.
      Pattern p = Pattern.compile(regexp, flags);
      Matcher m = p.matcher(target);
      // `matches()` needs the whole target to match. "a(b)" gives ["ab","b"] for "ab" but an empty
      // result for "abc".
      if (m.matches())
      {
         // `groupCount()` leaves out group 0 (the whole match), hence the +1. "(\\d+)-(\\d+)" has
         // groupCount 2 and gives an array of length 3.
         String[] output = new String[m.groupCount()+1];
         for (int i=0; i<output.length; i++)
         {
            // A group that took no part in the match yields null. "(a)?b" against "b" gives ["b",
            // null].
            output[i] = m.group(i);
         }
         return(Optional.of(output));
      }
      else
      {
         return(Optional.empty());
      }
   }

   /**
    * Match a string against a regular expression.
    *
    * @param regexp expression to which the target String is matched
    * @param target sequence to match against the regular expression
    * @param flags matcher flags, e.g. CASE_INSENSITIVE --> See Pattern class
    * @return array containing the capture groups from the regular expression.
    *         The first element is the entire expression, subsequent elements
    *         are the capture groups. If the expression doesn't match, null is
    *         returned.
    */
   public static String[] match(String regexp, CharSequence target, int flags)
   {
      Pattern p = Pattern.compile(regexp, flags);
      Matcher m = p.matcher(target);
      if (m.matches())
      {
         String[] output = new String[m.groupCount()+1];
         for (int i=0; i<output.length; i++)
         {
            output[i] = m.group(i);
         }
         return(output);
      }
      else
      {
         return(null);
      }
   }

   /**
    * Match the start of a string against a regular expression.
    *
    * @param regexp expression to which the target String is matched
    * @param target sequence to match against the regular expression
    * @return array containing the capture groups from the regular expression.
    *         The first element is the entire expression, subsequent elements
    *         are the capture groups. If the expression doesn't match the
    *         start of the input sequence, null is returned.
    */
   public static String[] matchStart(String regexp, CharSequence target)
   {
      Pattern p = Pattern.compile(regexp);
      Matcher m = p.matcher(target);
      // `lookingAt()` anchors at the start but not the end. "a(b)" against "abc" gives ["ab","b"].
      if (m.lookingAt())
      {
         String[] output = new String[m.groupCount()+1];
         for (int i=0; i<output.length; i++)
         {
            output[i] = m.group(i);
         }
         return(output);
      }
      else
      {
         return(null);
      }
   }

   /**
    * Match any part of a string against a regular expression.
    *
    * @param regexp expression to which the target String is matched
    * @param target sequence to match against the regular expression
    * @return array containing the capture groups from the regular expression.
    *         The first element is the entire expression, subsequent elements
    *         are the capture groups. If the expression doesn't match any part
    *         of the input sequence, null is returned.
    */
   public static String[] matchAny(String regexp, CharSequence target)
   {
      Pattern p = Pattern.compile(regexp);
      Matcher m = p.matcher(target);
      // Only the first match is returned; later matches are ignored (see `matchAll`).
      if (m.find())
      {
         String[] output = new String[m.groupCount()+1];
         for (int i=0; i<output.length; i++)
         {
            output[i] = m.group(i);
         }
         return(output);
      }
      else
      {
         return(null);
      }
   }

   /**
    * Match any part of a string against a regular expression.
    *
    * @param regexp expression to which the target String is matched
    * @param target sequence to match against the regular expression
    * @param flags matcher flags, e.g. CASE_INSENSITIVE --> See Pattern class
    * @return array containing the capture groups from the regular expression.
    *         The first element is the entire expression, subsequent elements
    *         are the capture groups. If the expression doesn't match any part
    *         of the input sequence, null is returned.
    */
   public static String[] matchAny(String regexp,
                                   CharSequence target,
                                   int flags)
   {
      Pattern p = Pattern.compile(regexp, flags);
      Matcher m = p.matcher(target);
      if (m.find())
      {
         String[] output = new String[m.groupCount()+1];
         for (int i=0; i<output.length; i++)
         {
            output[i] = m.group(i);
         }
         return(output);
      }
      else
      {
         return(null);
      }
   }

   /**
    * Matches any portion of the target sequence against the regular
    * expression.
    *
    * @param regexp expression used to match the target sequence. It is
    *               compiled with the Pattern.MULTILINE flag.
    * @param target sequence to match against the regular expression
    * @return true if any portion of the target sequence matches the regular
    *         expression, false otherwise
    */
   public static boolean matchesAny(String regexp, CharSequence target)
   {
      // MULTILINE lets `^` and `$` match at each line break. The flags overload applies only the
      // flags it is given.
      Pattern p = Pattern.compile(regexp, Pattern.MULTILINE);
      Matcher m = p.matcher(target);
      return(m.find());
   }

   /**
    * Matches any portion of the target sequence against the regular
    * expression.
    *
    * @param regexp expression used to match the target sequence.
    * @param target sequence to match against the regular expression
    * @param flags matcher flags, e.g. CASE_INSENSITIVE --> See Pattern class
    * @return true if any portion of the target sequence matches the regular
    *         expression, false otherwise
    */
   public static boolean matchesAny(String regexp, CharSequence target,
                                    int flags)
   {
      Pattern p = Pattern.compile(regexp, flags);
      Matcher m = p.matcher(target);
      return(m.find());
   }


   /**
    * Matches the entire target sequence against the regular expression.
    *
    * @param regexp expression used to match the target sequence. It is
    *               compiled with the Pattern.MULTILINE flag.
    * @param target sequence to match against the regular expression
    * @return true if the entire target sequence matches the regular
    *         expression, false otherwise
    */
   public static boolean matches(String regexp, CharSequence target)
   {
      // MULTILINE changes only how `^` and `$` behave inside the pattern. The entire target must
      // still match.
      return(matches(regexp, target, Pattern.MULTILINE));
   }


   /**
    * Matches the entire target sequence against the regular expression.
    *
    * @param regexp expression used to match the target sequence.
    * @param target sequence to match against the regular expression
    * @param flags matcher flags, e.g. CASE_INSENSITIVE --> See Pattern class
    * @return true if the entire target sequence matches the regular
    *         expression, false otherwise
    */
   public static boolean matches(String regexp, CharSequence target,
                                 int flags)
   {
      Pattern p = Pattern.compile(regexp, flags);
      Matcher m = p.matcher(target);
      return(m.matches());
   }
   
   
   /**
    * Parse all matches of a regular expression.
    *
    * @param regexp regular expression used to search the input string
    * @param target input string to search for matches
    * @return array of arrays containing the capture groups of all matches of
    *         the regular expression found in the target. The first element of
    *         capture arrays is the entire expression match, subsequent elements
    *         are the capture groups.
    */
   public static String[][] matchAll(String regexp, String target)
   {
      Pattern p = Pattern.compile(regexp);
      Matcher m = p.matcher(target);
      ArrayList<String[]> captures = new ArrayList<String[]>();
      // Each `find()` resumes after the previous match. After an empty match the matcher moves on
      // by one position, so the loop ends. "a*" against "b" records two empty matches.
      while (m.find())
      {
         String[] output = new String[m.groupCount()+1];
         for (int i=0; i<output.length; i++)
         {
            output[i] = m.group(i);
         }
         captures.add(output);
      }
      // With no matches this is an empty array, not null, unlike the single-match methods.
      return(captures.toArray(new String[captures.size()][]));
   }

   /** Private constructor */
   private Regexp()
   {
   }

   /**
    * Repeatedly shortens the expression from the end until it matches the
    * input, printing each attempt.
    */
   public static void debugMatch(String regexp, String input)
   {
      // The empty pattern is never tried. The loop stops once one character is left and removed.
      while(regexp.length() > 0)
      {
         // Cutting the pattern short often leaves it invalid, for example with an unclosed group.
         // The exception is reported and the next shorter pattern is tried.
         try
         {
            // This is a whole-input match with no flags, so a prefix of the pattern only succeeds
            // if it covers the entire input.
            String[] m = match(regexp, input);
            if (m != null)
            {
               System.out.println("Matched : "+regexp+"\n"+input);
               return;
            }
            else
            {
               System.out.println("Not Matched : "+regexp);
            }
         }
         catch (Exception e)
         {
            System.err.println(e.getMessage());
         }
         regexp = regexp.substring(0, regexp.length()-1);
      }
      // Only reached once every prefix has failed, so `regexp` is always empty here.
      System.out.println("Not matched : "+regexp+"\n"+input);
   }
}
