/*
 * Runs Java text by compiling it with Janino on each call. interpret sorts the text into a
 * variable declaration, a class definition, or an expression that falls back to statements. Every
 * variable set so far is passed into each compiled text as a parameter, in declaration order,
 * taken from two parallel maps that must stay in step. A class definition is compiled twice: the
 * generated subclass is loaded through the first compiler's class loader so that it can see its
 * parent.
 */
package koala.dynamicjava.interpreter;

import koala.dynamicjava.parser.Parser;
import koala.dynamicjava.parser.wrapper.ParserFactory;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.ScriptEvaluator;
import org.codehaus.janino.SimpleCompiler;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the DynamicJava interpreter (not served by any registry). It hands the work to
 * the Janino compiler: a text of the form "Type name;" declares a variable; a class declaration
 * is compiled and its Class returned; any other text is compiled as an expression over the
 * variables and its value returned, or, when it is no expression, run as statements (null).
 * As in an interpreter, a declared class may leave inherited abstract methods out: it is compiled
 * abstract and a generated subclass supplies them, throwing AbstractMethodError when called.
 */
public class TreeInterpreter implements Interpreter {

    private static final Pattern DECLARATION =
        Pattern.compile("\\s*([\\w.$]+(?:\\s*\\[\\s*\\])*)\\s+(\\w+)\\s*;\\s*");
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;");
    private static final Pattern CLASS = Pattern.compile("\\bclass\\s+(\\w+)");
    private static final Map PRIMITIVES = new LinkedHashMap();
    static {
        Class[] prims = { boolean.class, byte.class, char.class, short.class, int.class,
                          long.class, float.class, double.class };
        for (int i = 0; i < prims.length; i++) {
            PRIMITIVES.put(prims[i].getName(), prims[i]);
        }
    }

    /** The variables in their order of declaration: name to type, and name to value. */
    private final Map types = new LinkedHashMap();
    private final Map values = new LinkedHashMap();

    /**
     * The factory is ignored here, unlike DynamicJava's TreeInterpreter, which reads its source
     * with parsers that the factory creates.
     */
    public TreeInterpreter(ParserFactory factory) {
    }

    public void setVariable(String name, Object value) {
        if (!types.containsKey(name)) {
            types.put(name, value == null ? Object.class : value.getClass());
        }
        values.put(name, value);
    }

    public Object interpret(Reader r, String fname) {
        String text = read(r);
        if (Parser.isTraceExpressionEvaluation()) {
            System.err.println(fname + ": " + text);
        }
        try {
            Matcher decl = DECLARATION.matcher(text);
            if (decl.matches() && !"return".equals(decl.group(1))) {
                types.put(decl.group(2), loadType(decl.group(1).replaceAll("\\s", "")));
                values.put(decl.group(2), null);
                return null;
            }
            if (PACKAGE.matcher(text).find() || text.trim().startsWith("public class")) {
                return defineClass(text);
            }
            return evaluate(text);
        } catch (InvocationTargetException e) {
            throw new InterpreterException(e.getTargetException());
        } catch (Exception e) {
            throw new InterpreterException(e);
        }
    }

    private Object evaluate(String text) throws Exception {
        String[] names = (String[]) types.keySet().toArray(new String[types.size()]);
        Class[] classes = (Class[]) types.values().toArray(new Class[types.size()]);
        Object[] args = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            args[i] = values.get(names[i]);
        }
        String expr = text.trim();
        while (expr.endsWith(";")) {
            expr = expr.substring(0, expr.length() - 1).trim();
        }
        ExpressionEvaluator ee = new ExpressionEvaluator();
        ee.setParentClassLoader(loader());
        ee.setParameters(names, classes);
        ee.setExpressionType(Object.class);
        ee.setThrownExceptions(new Class[] { Exception.class });
        try {
            ee.cook(expr);
        } catch (CompileException notAnExpression) {
            ScriptEvaluator se = new ScriptEvaluator();
            se.setParentClassLoader(loader());
            se.setParameters(names, classes);
            se.setThrownExceptions(new Class[] { Exception.class });
            try {
                se.cook(text);
            } catch (CompileException e) {
                // report the expression's error when the text is no statement either
                throw expr.indexOf(';') < 0 ? notAnExpression : e;
            }
            se.evaluate(args);
            return null;
        }
        return ee.evaluate(args);
    }

    private Class defineClass(String text) throws Exception {
        Matcher pm = PACKAGE.matcher(text);
        String pkg = pm.find() ? pm.group(1) + "." : "";
        Matcher cm = CLASS.matcher(text);
        if (!cm.find()) {
            throw new CompileException("no class declaration in: " + text, null);
        }
        String name = cm.group(1);
        SimpleCompiler sc = new SimpleCompiler();
        sc.setParentClassLoader(loader());
        sc.cook(text.substring(0, cm.start()) + "abstract " + text.substring(cm.start()));
        Class cls = sc.getClassLoader().loadClass(pkg + name);

        boolean checks = AmdocsExprEvaluator.class.isAssignableFrom(cls);
        StringBuffer sub = new StringBuffer();
        if (pkg.length() > 0) {
            sub.append("package ").append(pkg, 0, pkg.length() - 1).append(";\n");
        }
        sub.append("public class ").append(name).append("Interpreted extends ").append(name).append(" {\n");
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            int mod = m.getModifiers();
            boolean isAbstract = Modifier.isAbstract(mod);
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod)
                    || !(isAbstract || (checks && m.getDeclaringClass() == cls))) {
                continue;
            }
            Class ret = m.getReturnType();
            sub.append("public ").append(ret.getCanonicalName()).append(' ').append(m.getName()).append('(');
            Class[] params = m.getParameterTypes();
            StringBuffer call = new StringBuffer();
            for (int j = 0; j < params.length; j++) {
                sub.append(j > 0 ? ", " : "").append(params[j].getCanonicalName()).append(" p").append(j);
                call.append(j > 0 ? ", " : "").append('p').append(j);
            }
            sub.append(") {\n");
            if (isAbstract) {
                sub.append("throw new AbstractMethodError(\"").append(m.getName()).append("\");\n");
            } else {
                sub.append("if (isForTypeCheckingOnly) return").append(defaultValue(ret)).append(";\n");
                sub.append(ret == void.class ? "" : "return ").append("super.").append(m.getName())
                   .append('(').append(call).append(");\n");
            }
            sub.append("}\n");
        }
        sub.append("}\n");
        SimpleCompiler sc2 = new SimpleCompiler();
        sc2.setParentClassLoader(sc.getClassLoader());
        sc2.cook(sub.toString());
        return sc2.getClassLoader().loadClass(pkg + name + "Interpreted");
    }

    private static String defaultValue(Class type) {
        if (type == void.class) return "";
        if (type == boolean.class) return " false";
        if (type.isPrimitive()) return " (" + type.getName() + ") 0";
        return " null";
    }

    private static Class loadType(String name) throws ClassNotFoundException {
        int dims = 0;
        while (name.endsWith("[]")) {
            name = name.substring(0, name.length() - 2);
            dims++;
        }
        Class type = (Class) PRIMITIVES.get(name);
        if (type == null) {
            type = Class.forName(name, false, loader());
        }
        for (int i = 0; i < dims; i++) {
            type = java.lang.reflect.Array.newInstance(type, 0).getClass();
        }
        return type;
    }

    private static ClassLoader loader() {
        ClassLoader ldr = Thread.currentThread().getContextClassLoader();
        return ldr != null ? ldr : TreeInterpreter.class.getClassLoader();
    }

    private static String read(Reader r) {
        StringBuffer buf = new StringBuffer();
        char[] chars = new char[1024];
        try {
            int n;
            while ((n = r.read(chars)) > 0) {
                buf.append(chars, 0, n);
            }
        } catch (IOException e) {
            throw new InterpreterException(e);
        }
        return buf.toString();
    }
}
