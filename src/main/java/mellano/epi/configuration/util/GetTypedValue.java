package mellano.epi.configuration.util;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.xpath.exitpoint.InvokeExitPoint;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.Date;
import java.util.List;

/**
 * Exit point converting the first argument to the Java type given by the context node's value
 * type. An optional second argument is the fallback value.
 */
public class GetTypedValue implements InvokeExitPoint
{
    private IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
    
    public Object invoke(Object contextObj, List args) throws ConfigException
    {
        CNode contextNode = (CNode) contextObj;
        Object retVal = null;
        String valueAsStr = null;
        String defaultValueAsStr = null;
        // A null list fails outright. An empty list passes a null value to the conversion.
        if ((args != null))
        {
            int sz = args.size();
            if (sz > 0){
                valueAsStr = (String) args.get(0);
            }
            if (sz > 1){
                defaultValueAsStr = (String) args.get(1);
            }
            try
            {
                // Any conversion failure is logged and rethrown wrapped, so callers see only
                // ConfigException.
                retVal = getTypedValue(contextNode, valueAsStr, defaultValueAsStr);
            } catch (Throwable e)
            {
                
                m_logger.error("config_XpathExitPointJavaSysPropErr",new Object[]{valueAsStr,  e.getMessage()});
                String message = m_logger.format("config_XpathExitPointJavaSysPropErr",new Object[]{valueAsStr,  e.getMessage()});
                
                throw new ConfigException(message, e);
            }
        }
        else
        {
            m_logger.error("config_XpathExitPointOneArgErr", new Object[]{getClass().getName()});
            String message = m_logger.format("config_XpathExitPointOneArgErr", new Object[]{getClass().getName()});
            throw new ConfigException(message);
        }
        return retVal;
    }

    /**
     * Get the typed value as stored in the config tree. 
     * If the valueType does not resolve into any predefined type we will return the default value as string if the default value arg is not missing.
     * 
     * @param node the node whose value type is used.
     * @param valueAsStr the value to convert.
     * @param defaultValueAsStr the value returned when the conversion fails, may be null.
     * @return Object as specified by the node's value type - if there is a parsing error or no default value and the value type does not correspond to any of the 
     * pre-identified types we will throw a config exception.
     * @throws ConfigException
     */
    private Object getTypedValue(CNode node, String valueAsStr, String defaultValueAsStr) throws ConfigException{

        Object val = null;
        int valueType = node.getValueType();

        // A parse failure falls back to the default, which is returned as a String, not in the
        // node's type. Type 2 with "12" gives Integer 12, but "abc" with default "0" gives the
        // String "0".
        try
        {
            switch (valueType)
            {
            case 1:
                // This never fails. Any text other than "true" in any case gives false, so the
                // default is not used here.
                val = Boolean.valueOf(valueAsStr);
                break;
            case 2:
                val = Integer.valueOf(valueAsStr);
                break;
            case 3:
                val = new Double(valueAsStr);
                break;
            case 4:
                val = valueAsStr;
                break;
            case 5:
                val = valueAsStr;
                // An empty string stays an empty String rather than becoming a Character.
                if(val != null && String.valueOf(val).length() > 0){
                    val = Character.valueOf(((String)val).charAt(0));
                }
                break;
            case 6:
                val = new Date(valueAsStr);
                break;
            case 7:
                val = valueAsStr;
                break;
            case 8:
                val = Byte.valueOf(valueAsStr);
                break;
            case 9:
                val = valueAsStr;
                break;
            case 10:
                val = new Float(valueAsStr);
                break;
            case 11:
                val = Long.valueOf(valueAsStr);
                break;
            case 12:
                val = Short.valueOf(valueAsStr);
                break;
            default:
                if(defaultValueAsStr != null){
                    val = defaultValueAsStr;
                }else{
                    // This is caught below and, since no default exists, rethrown wrapped.
                    throw new ConfigException(m_logger.format("config_IllegalVariable", "AbstractNode.getNodeValue()", "valueType", String.valueOf(valueType) + ":" + String.valueOf(val)));
                }
                break;
            }
        } catch (Throwable t)
        {
            if (defaultValueAsStr == null)
            {
                throw new ConfigException(m_logger.format("config_IllegalVariable", "AbstractNode.getNodeValue()", "valueType", String.valueOf(valueType) + ":" + String.valueOf(val)), t);
            }
            val = defaultValueAsStr;
        }

        return val;
    }

}
