/*
 * Writes a reflected Method as text shaped as returnType declaringClass.name(paramType,
 * paramType), and reads that text back into a Method. decode splits the text at the first space
 * and the first parenthesis, and turns each parameter type name into a Class through getClass. It
 * then loads the declaring class and looks up the public method with getMethod. Lookup failures go
 * to the UnfoundClassResolver, and decode then returns null.
 */
package mellano.epi.xml.format;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;
import mellano.epi.util.ClassUtil;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.UnfoundClassResolver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class MethodFormat extends ObjectFormater {
    private static final Log log = LogManagerFactory.get().find(ObjectFormater.class);

    @Override
	public String getName() {
        return Method.class.getName();
    }

    @Override
	public String encode(Object obj) {
        StringBuffer buf = new StringBuffer();
        if (obj == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "obj"));
        // A non-null object that is not a Method produces an empty string rather than an error.
        if (obj instanceof Method) {
            Method d = (Method)obj;
            buf.append(d.getReturnType().getName() + " ");
            buf.append(d.getDeclaringClass().getName() + "." + d.getName());
            buf.append("(");
            Class[] parms = d.getParameterTypes();
            for (int ndx = 0; ndx < parms.length; ndx++) {
                if (ndx != 0)
                    buf.append(", ");
                buf.append(parms[ndx].getName());
            }
            buf.append(")");
        }
        return buf.toString();
    }

    /**
     * Maps the eight primitive type names to their Class objects, because Class.forName cannot
     * resolve them. Any other name is loaded from the system class loader without being
     * initialised.
     */
    private Class getClass(String type) throws ClassNotFoundException {
        Class rtn;
        if (type.equals("int")) {
            rtn = int.class;
        }
        else if (type.equals("boolean")) {
            rtn = boolean.class;
        }
        else if (type.equals("long")) {
            rtn = long.class;
        }
        else if (type.equals("short")) {
            rtn = short.class;
        }
        else if (type.equals("byte")) {
            rtn = byte.class;
        }
        else if (type.equals("char")) {
            rtn = char.class;
        }
        else if (type.equals("double")) {
            rtn = double.class;
        }
        else if (type.equals("float")) {
            rtn = float.class;
        }
        else
            rtn = Class.forName(type, false, ClassLoader.getSystemClassLoader());
        return rtn;
    }

    @Override
	public Object decode(String data) throws IllegalValueException {
        Class[] params = null;
        if (data == null)
            throw new EpiIllegalArgumentException(Msg.def.get(Msg.errInvArgCN, "data"));

        // For example, with "void pkg.Task.run(int, java.lang.String)", st is the space after void
        // and ndx is the parenthesis, so name becomes "pkg.Task.run" and tmp becomes "int,
        // java.lang.String".
        int st = data.indexOf(" ");
        int ndx = data.indexOf("(");
        // the return type is not needed for the lookup
        data.substring(0, st);
        // Text with no space, no parenthesis or no dot in the name fails in these substring calls,
        // which sit outside the try, so it surfaces as StringIndexOutOfBoundsException and never
        // reaches the resolver.
        String name = data.substring(st + 1, ndx);
        // Drops the final character, which is the closing parenthesis that encode writes.
        String tmp = data.substring(ndx + 1, data.length() - 1);
        ndx = name.lastIndexOf(".");
        String clsName = name.substring(0, ndx);
        String mthname = name.substring(ndx + 1);
        Method method;
        try {
            tmp = tmp.trim();
            // Without a comma the list holds zero or one type. An empty list leaves params null,
            // and getMethod treats null as no parameters.
            if (tmp.indexOf(",") == -1) {
                if (tmp.length() > 0) {
                    params = new Class[1];
                    params[0] = getClass(tmp.trim());
                }
            }
            else {
                ArrayList names = new ArrayList();
                // Each name is trimmed because encode separates names with a comma and a space.
                StringTokenizer token = new StringTokenizer(tmp, ",", false);
                while (token.hasMoreTokens())
                    names.add(token.nextToken().trim());
                params = new Class[names.size()];
                ndx = 0;
                Iterator itr = names.iterator();
                while (itr.hasNext()) {
                    params[ndx++] = getClass((String)itr.next());
                }
            }
            // Parameter classes are resolved before the declaring class. A missing parameter type
            // is therefore still reported under clsName by the Throwable handler.
            Class cls = ClassUtil.safeForName(clsName);
            method = cls.getMethod(mthname,params);
        }
        catch (NoSuchMethodException ex) {
            // Builds a signature such as "run( int param1)" for the not-found message. decode
            // returns null unless the resolver throws.
            StringBuffer buf = new StringBuffer(mthname);
            buf.append("( ");
            for(int i=0; params != null && i<params.length; i++) {
                buf.append(params[i].getName()).append(" param").append(i+1);
            }
            buf.append(')');
            UnfoundClassResolver resolver = UnfoundClassResolver.getResolver();
            resolver.resolveUnfoundClass(Msg.def.get(Msg.errClsMethodNotFndCN, clsName, buf.toString()), ex, true);
            method = null;
        }
        catch (Throwable ex) {
            UnfoundClassResolver resolver = UnfoundClassResolver.getResolver();
            resolver.resolveUnfoundClass(Msg.def.get(Msg.expInvalidClsCN, clsName, ex.toString()), ex, true);
            method = null;
        }
        return method;
    }
}
