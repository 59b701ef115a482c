package mellano.epi.appserver;

/**
 * MBean interface for ClientConnectionManagerCls. 
 * Example configuration:
 * @see mellano.epi.appserver.ClientConnectionManagerCls
 * 
 *    <init-item>
 *        <init-item-name>com.bitmechanic.mbeans.AMXentry:id=mymanager1,type=java,category=toplevel</init-item-name>    
 *        <init-item-classname>mellano.epi.appserver.ClientConnectionManagerCls</init-item-classname>  
 *        <init-item-params> 
 *            <init-item-param>  
 *                <init-name>connections</init-name>
 *                <init-value> 
 *                	<init-item-param>
 *	                   <connection>
 *	                      <name>local</name>
 *	                      <appserverType>WebLogic</appserverType>
 *	                      <jndiName>OpsamCM</jndiName>
 *	                      <jndiClass>mellano.epi.loadconfig.beans.OpsamCM</jndiClass>
 *	                      <url>t3://localhost:7001</url>  
 *	                      <user>system</user>
 *	                      <password>PASSWORD</password>
 *	                    </connection>
 *                	</init-item-param>
 *                </init-value>  
 *           	</init-item-param>
 *        </init-item-params>  
 *    </init-item>
 */
public interface ClientConnectionManagerClsMBean {
}
