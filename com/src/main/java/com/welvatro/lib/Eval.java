/*
 * Evaluates expressions written as JSON arrays in prefix form: element 0 names the operation and
 * the other elements are operands, each evaluated in turn by a recursive call to eval. Strings,
 * numbers and booleans evaluate to themselves. Comparison, logic, arithmetic, integer conversion,
 * joining, toasts and build/ lookups are handled here, and any other name is handed to the
 * EvalScope. The helpers equals, compare, boolValue and math coerce mixed operand types for those
 * operators. Any exception inside eval is printed, and that call yields null.
 */
package com.welvatro.lib;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.quatedor.util.Log;

import org.json.JSONArray;

public class Eval
{
  public static final String LOG_ID = "Eval";

  /**
   * Receives the whole array for any command name that eval does not recognise, including the
   * empty name that optString gives for a missing or null element 0.
   */
  public interface EvalScope
  {
    public Object eval( JSONArray req );
  }

  private EvalScope mScope;
  /**
   * Stays null when the one-argument constructor is used, and the toast command then only logs its
   * message.
   */
  private Context   mContext;

  public
  Eval( EvalScope scope )
  {
    mScope = scope;
  }

  public
  Eval( EvalScope scope, Context ctx )
  {
    mScope   = scope;
    mContext = ctx;
  }

  /**
   * Same-class values use their own equals, and other pairs are compared by string form: Long 5
   * equals "5" and Integer 5 equals Long 5, but Double 5.0 ("5.0") does not equal Long 5. A null
   * first operand throws, and eval turns that into null.
   */
  boolean
  equals( Object o1, Object o2 )
    throws java.lang.Exception
  {
    if( o1.getClass().equals( o2.getClass() ))
    {
      return o1.equals( o2 );
    }

    return o1.toString().equals( o2.toString() );
  }

  /**
   * Returns -1, 0 or 1 for numbers; other cases pass on whatever compareTo returns. The branches
   * are tested in order, so two numbers of different classes are handled before the same-class
   * check. Other unlike pairs, such as a Boolean and a String, throw ClassCastException.
   */
  int
  compare( Object o1, Object o2 )
    throws java.lang.Exception
  {
    int cmp = 0;
    if(( o1 instanceof Number ) && ( o2 instanceof Number ))
    {
      Number n1 = (Number) o1;
      Number n2 = (Number) o2;

      // A Float or Double on either side compares both values as doubles, so 2.5 against Long 3
      // gives -1. Otherwise both values are widened to long, which lets Integer 5 and Long 5
      // compare as equal.
      if(( o1 instanceof Float ) || ( o1 instanceof Double ) ||
         ( o2 instanceof Float ) || ( o2 instanceof Double ))
      {
        double f1 = n1.doubleValue();
        double f2 = n2.doubleValue();
        cmp = f1 == f2 ? 0 : f1 > f2 ? 1 : -1;
      }
      else
      {
        long l1 = n1.longValue();
        long l2 = n2.longValue();
        cmp = l1 == l2 ? 0 : l1 > l2 ? 1 : -1;
      }
    }
    else if( o1.getClass().equals( o2.getClass() ))
    {
      // Same-class values that are not numbers, such as two Strings, use their natural order, so
      // "10" sorts before "9".
      if( o1 instanceof Comparable )
      {
        Comparable c1 = (Comparable) o1;
        Comparable c2 = (Comparable) o2;
        cmp = c1.compareTo( c2 );
      }
      else
      {
        cmp = o1.equals( o2 ) ? 0 : 0;
      }
    }
    else if(( o1 instanceof Number ) && ( o2 instanceof String ))
    {
      // The String side is parsed as a Long, or as a Double beside a Float or Double, so "abc"
      // throws NumberFormatException.
      boolean f = ( o1 instanceof Float ) || ( o1 instanceof Double );
      Comparable c1 = f ? (Comparable) new Double( ((Number) o1).doubleValue() ) : new Long( ((Number) o1).longValue() );
      Comparable c2 = f ? (Comparable) new Double( (String) o2 ) : new Long( (String) o2 );
      cmp = c1.compareTo( c2 );
    }
    else if(( o2 instanceof Number ) && ( o1 instanceof String ))
    {
      boolean f = ( o2 instanceof Float ) || ( o2 instanceof Double );
      Comparable c1 = f ? (Comparable) new Double( (String) o1 ) : new Long( (String) o1 );
      Comparable c2 = f ? (Comparable) new Double( ((Number) o2).doubleValue() ) : new Long( ((Number) o2).longValue() );
      cmp = c1.compareTo( c2 );
    }
    else
    {
      throw new ClassCastException();
    }

    return cmp;
  }

  /**
   * Evaluates js first, then maps the result to a truth value. Null input is false, and a Boolean
   * keeps its value. A number is true unless its intValue is 0, so 0.5 is false. A String is true
   * when it is non-empty, so "0" is true.
   */
  public
  Boolean boolValue( Object js )
  {
    // Results of any other type keep this initial true, including the null that eval returns after
    // a failure.
    Boolean bv = true;
    if( js == null )
    {
      bv = new Boolean( false );
    }
    else
    {
      js = eval( js );

      if( js instanceof Boolean )
      {
        bv = new Boolean((( (Boolean) js )).booleanValue() );
      }
      else if( js instanceof Number )
      {
        Number  n = (Number) js;
        boolean b = n.intValue() == 0 ? false : true;
        bv = new Boolean( b );
      }
      else if( js instanceof String )
      {
        String  s = (String) js;
        boolean b = s.length() <= 0 ? false : true;
        bv = new Boolean( b );
      }
    }

    return bv;
  }

  /**
   * Operation codes passed to math. NOP, or any value outside these codes, matches no switch case
   * and returns the first operand after coercion.
   */
  public class MathOp
  {
    public static final int NOP = 0;
    public static final int ADD = 1;
    public static final int SUB = 2;
    public static final int MUL = 3;
    public static final int DIV = 4;
    public static final int MOD = 5;
    public static final int AND = 6;
    public static final int OR  = 7;
    public static final int XOR = 8;
  };

  /**
   * Float or Double operands give a Double result and all others give a Long; any exception is
   * printed and not rethrown, and the result is null.
   */
  public
  Number math( int op, Object a, Object b )
  {
    // Only one pair of these locals is filled, and f records which one: the double pair (af, bf)
    // or the long pair (ai, bi). The result is built from that pair.
    long   ai = 0, bi = 0;
    double af = 0, bf = 0;
    boolean f = false;

    try
    {
      // Two Strings are parsed as Longs, so "2" plus "3" gives 5, not "23". Two values of the same
      // non-numeric class other than String, such as two Booleans, match none of the inner
      // branches and leave both values 0. A null operand throws here, and the method then returns
      // null.
      if( a.getClass().equals( b.getClass() ) || (( a instanceof Number ) && ( b instanceof Number )))
      {
        if( a instanceof String )
        {
          String as = (String) a;
          String bs = (String) b;
          ai = new Long( as );
          bi = new Long( bs );
        }
        else if(( a instanceof Float ) || ( a instanceof Double ) || ( b instanceof Float ) || ( b instanceof Double ))
        {
          Number an = (Number) a;
          Number bn = (Number) b;
          af = an.doubleValue();
          bf = bn.doubleValue();
          f  = true;
        }
        else if( a instanceof Number )
        {
          Number an = (Number) a;
          Number bn = (Number) b;
          ai = an.longValue();
          bi = bn.longValue();
        }
      }
      else if(( a instanceof Number ) && ( b instanceof String ))
      {
        if(( a instanceof Float ) || ( a instanceof Double ))
        {
          Number an = (Number) a;
          af = an.doubleValue();
          bf = new Double( (String) b );
          f  = true;
        }
        else
        {
          Number an = (Number) a;
          ai = an.longValue();
          bi = new Long( (String) b );
        }
      }
      else if(( b instanceof Number ) && ( a instanceof String ))
      {
        if(( b instanceof Float ) || ( b instanceof Double ))
        {
          Number bn = (Number) b;
          bf = bn.doubleValue();
          af = new Double( (String) a );
          f  = true;
        }
        else
        {
          Number bn = (Number) b;
          bi = bn.longValue();
          ai = new Long( (String) a );
        }
      }

      if( f )
      {
        switch( op )
        {
          case MathOp.ADD: af = af + bf; break;
          case MathOp.SUB: af = af - bf; break;
          case MathOp.MUL: af = af * bf; break;
          case MathOp.DIV: af = af / bf; break;
          case MathOp.MOD: af = af % bf; break;
          // Bitwise operations on doubles first truncate both sides to long and clear f, so 6.7 &
          // 3 gives Long 2.
          case MathOp.AND:
          {
            ai = (long) af;
            bi = (long) bf;
            f  = false;
            ai = ai & bi;
            break;
          }
          case MathOp.OR:
          {
            ai = (long) af;
            bi = (long) bf;
            f  = false;
            ai = ai | bi;
            break;
          }
          case MathOp.XOR:
          {
            ai = (long) af;
            bi = (long) bf;
            f  = false;
            ai = ai ^ bi;
            break;
          }
          default: break;
        }
      }
      else
      {
        switch( op )
        {
          case MathOp.ADD: ai = ai + bi; break;
          case MathOp.SUB: ai = ai - bi; break;
          case MathOp.MUL: ai = ai * bi; break;
          // Integer division or remainder by zero throws ArithmeticException, which the catch
          // turns into null. The double branch instead gives Infinity or NaN.
          case MathOp.DIV: ai = ai / bi; break;
          case MathOp.MOD: ai = ai % bi; break;
          case MathOp.AND: ai = ai & bi; break;
          case MathOp.OR:  ai = ai | bi; break;
          case MathOp.XOR: ai = ai ^ bi; break;
          default: break;
        }
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      return null;
    }

    return f ? (Number) new Double( af ) : new Long( ai );
  }

  /**
   * Values other than String, Number, Boolean and JSONArray, including null and JSONObject, give
   * null. Nested arrays are evaluated recursively, so ["+", ["*", 2, 3], 1] gives Long 7.
   */
  public Object
  eval( Object js )
  {
    Object value = null;
    try
    {
      if( js instanceof String )
      {
        value = js;
      }
      else if( js instanceof Number )
      {
        value = js;
      }
      else if( js instanceof Boolean )
      {
        value = js;
      }
      else if( js instanceof JSONArray )
      {
        JSONArray    ja  = (JSONArray) js;
        int          n   = ja.length();
        String       cmd = ja.optString( 0 );

        // Runs each following element only for its effects and discards the results, then reports
        // true.
        if( cmd.equals( "exec" ))
        {
          for( int i = 1; i < n; ++i )
          {
            eval( ja.opt( i ));
          }

          value = new Boolean( true );
        }
        else if( cmd.equals( "true" ))
        {
          value = new Boolean( true );
        }
        else if( cmd.equals( "false" ))
        {
          value = new Boolean( false );
        }
        else if( cmd.equals( "==" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));
          value = new Boolean( equals( o1, o2 ));
        }
        else if( cmd.equals( "!==" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));
          value = new Boolean( ! equals( o1, o2 ));
        }
        else if( cmd.equals( "<" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));
          value = new Boolean( compare( o1, o2 ) < 0 );
        }
        else if( cmd.equals( "<=" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));
          value = new Boolean( compare( o1, o2 ) <= 0 );
        }
        else if( cmd.equals( ">" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));
          int    v  = compare( o1, o2 );
          Log.i( LOG_ID, ">: " + v );
          Log.i( LOG_ID, ">: " + o1 + ", " + o2 );
          value = new Boolean( v > 0 );
        }
        else if( cmd.equals( ">=" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));
          value = new Boolean( compare( o1, o2 ) >= 0 );
        }
        else if( cmd.equals( "not" ) || cmd.equals( "!" ))
        {
          // boolValue evaluates the operand itself, so nested expressions work here and in the
          // and, or and xor loops.
          Boolean b = boolValue( ja.opt( 1 ));
          value = new Boolean( ! b.booleanValue() );
        }
        else if( cmd.equals( "and" ) || cmd.equals( "&&" ))
        {
          // Stops at the first false operand and returns it directly, so later operands are never
          // evaluated. With no operands the result is true.
          boolean b = true;
          for( int i = 1; i < n; ++i )
          {
            b = boolValue( ja.opt( i )).booleanValue();
            if( ! b )
            {
              return new Boolean( false );
            }
          }

          value = new Boolean( true );
        }
        else if( cmd.equals( "or" ) || cmd.equals( "||" ))
        {
          // Returns on the first true operand, and later operands are not evaluated. With no
          // operands the result is false.
          boolean b = false;
          for( int i = 1; i < n; ++i )
          {
            b = boolValue( ja.opt( i )).booleanValue();
            if( b )
            {
              return new Boolean( true );
            }
          }

          value = new Boolean( false );
        }
        else if( cmd.equals( "xor" ))
        {
          boolean b = false;
          for( int i = 1; i < n; ++i )
          {
            Boolean b2 = boolValue( ja.opt( i ));
            // Every operand is evaluated. The result is true when an odd number of them are true,
            // and false when there are none.
            b ^= b2;
          }

          value = new Boolean( b );
        }
        else if( cmd.equals( "+" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));

          value = math( MathOp.ADD, o1, o2 );
        }
        else if( cmd.equals( "-" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));

          value = math( MathOp.SUB, o1, o2 );
        }
        else if( cmd.equals( "*" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));

          value = math( MathOp.MUL, o1, o2 );
        }
        else if( cmd.equals( "/" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));

          value = math( MathOp.DIV, o1, o2 );
        }
        else if( cmd.equals( "%" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));

          value = math( MathOp.MOD, o1, o2 );
        }
        else if( cmd.equals( "^" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));

          value = math( MathOp.XOR, o1, o2 );
        }
        else if( cmd.equals( "&" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));

          value = math( MathOp.AND, o1, o2 );
        }
        else if( cmd.equals( "|" ))
        {
          Object o1 = eval( ja.opt( 1 ));
          Object o2 = eval( ja.opt( 2 ));

          value = math( MathOp.OR, o1, o2 );
        }
        else if( cmd.equals( "int" ))
        {
          Object o1 = eval( ja.opt( 1 ));

          // A String must parse as a whole Long, so "3.5" throws and the result is null. A number
          // is truncated, so 3.9 gives 3. Any other value gives 0.
          if( o1 instanceof String )
          {
            o1 = new Long((String) o1);
          }

          if( o1 instanceof Number )
          {
            Number v = (Number) o1;

            value = new Long( v.longValue() );
          }
          else
          {
            value = new Long( 0 );
          }
        }
        else if( cmd.equals( "join" ))
        {
          String sep = "";
          value      = "";
          int    o   = 1;
          // a non-empty first argument is taken as the separator
          sep = ja.optString( o );
          if( ! sep.equals( "" )) ++o;

          // The separator is appended after every item, including the last, so ["join", "-", "a",
          // "b"] gives "a-b-".
          for( int i = o; i < ja.length(); ++i )
          {
            try
            {
              // If an item evaluates to null, toString throws before anything is appended. The
              // catch below skips that item and keeps the text joined so far.
              value  += eval( ja.get( i )).toString();
              value   = value + sep;
            }
            catch( Exception e )
            {
            }
          }
        }
        else if( cmd.equals( "toast" ))
        {
          // A null operand result throws here, and the command then yields null without showing a
          // toast.
          String  msg = eval( ja.opt( 1 )).toString();

          if( mContext != null )
          {
            Log.i( LOG_ID, "toast: " + msg );
            Toast toast = Toast.makeText( mContext, msg, Toast.LENGTH_LONG );
            toast.show();
          }
          else
          {
            Log.i( LOG_ID, "!toast: " + msg );
          }

          value = new Boolean( true );
        }
        else
        {
          // Names under build/ that are not in this list leave value null and are not passed to
          // the scope.
          if( cmd.startsWith( "build/" ))
          {
               if( cmd.equals( "build/version/release" )     ) value = Build.VERSION.RELEASE;
          else if( cmd.equals( "build/version/incremental" )) value = Build.VERSION.INCREMENTAL;
          else if( cmd.equals( "build/device" )             ) value = Build.DEVICE;
          else if( cmd.equals( "build/display" )            ) value = Build.DISPLAY;
          else if( cmd.equals( "build/fingerprint" )        ) value = Build.FINGERPRINT;
          else if( cmd.equals( "build/hardware" )           ) value = Build.HARDWARE;
          else if( cmd.equals( "build/id" )                 ) value = Build.ID;
          else if( cmd.equals( "build/manufacturer" )       ) value = Build.MANUFACTURER;
          else if( cmd.equals( "build/model" )              ) value = Build.MODEL;
          else if( cmd.equals( "build/product" )            ) value = Build.PRODUCT;
          else if( cmd.equals( "build/serial" )             ) value = Build.SERIAL;
          }
          else
          {
            // Unrecognised commands receive the whole array, with the command name still at index
            // 0. Their operands are not evaluated here first.
            value = mScope.eval( (JSONArray) js );
          }
        }
      }
    }
    catch( Exception e )
    {
      // Any failure in any command, including a ClassCastException from compare or a parse error,
      // is printed and reported to the caller as null.
      e.printStackTrace();

      value = null;
    }

    return value;
  }
}
