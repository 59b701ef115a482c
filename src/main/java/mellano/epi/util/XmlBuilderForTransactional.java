/*
 * Builds a JDOM element describing a transactional object, recording each attribute's current
 * value and, when a change was requested, the value held by a second copy. The public entry
 * delegates to the internal builder. The builder filters and sorts the attributes, marks the
 * modified ones by rank, and stamps the class, primary key, sequential ID and modification type.
 * It then sends each attribute down one of four paths: a reference to an object held in the
 * current session's transaction, an array, an Iterable, or a plain value. References are written
 * as IDREFs drawn from the caller's idMap, which grows across calls so that one object keeps the
 * ID it was first given.
 */
package mellano.epi.util;

import org.jdom.Element;
import mellano.epi.datamanager.Transaction;
import mellano.epi.reflect.Attribute;
import mellano.epi.reflect.AttributeAccessor;
import mellano.epi.reflect.BusinessObject;
import mellano.epi.reflect.Transactional;
import mellano.epi.session.EpiSessionContext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * All methods are static, and the only state carried between calls is the caller's idMap.
 */
public class XmlBuilderForTransactional {

	/**
	 * The Object element created first is replaced by the internal builder's result. workingCopy
	 * supplies current values and modification flags, copy (possibly null) supplies requested new
	 * values, and the class name is written unchanged to the Class attribute.
	 */
	public static Element buildXMLString(Transactional workingCopy, Transactional copy, Map idMap, String origClassNamePriorToAugmentation) throws Throwable{
		Element objectElement = new Element("Object");
		objectElement = buildXMLStringInternal(workingCopy, copy, idMap, origClassNamePriorToAugmentation);
		return objectElement; 
	}

	private static Element buildXMLStringInternal(Transactional workingCopy, Transactional copy, Map idMap, String origClassNamePriorToAugmentation) throws Throwable{		
		Element objectElement = new Element("Object");
		Class cls = workingCopy.getClass();
		int attrCount=0, modifiedAttrCount=0, realAttrCount = 0;		         		
		Attribute[] clsAttributes = Attribute.getAttributes(cls);
		ArrayList<Attribute> arr = new ArrayList<Attribute>();
		Class atrType;
		// Keep only the attributes that have both a declared getter and a declared setter.
		for(attrCount=0; attrCount<clsAttributes.length;attrCount++){
			try{
				// getDeclaredMethod throws NoSuchMethodException when the method is absent and
				// sees only methods declared on this class itself, so accessors inherited from a
				// superclass do not qualify the attribute.
				cls.getDeclaredMethod("get"+clsAttributes[attrCount].getName());
				atrType = clsAttributes[attrCount].getType();
				cls.getDeclaredMethod("set"+clsAttributes[attrCount].getName(), atrType);
			}catch (Exception e) {
				continue;
			}
			arr.add(clsAttributes[attrCount]);
			realAttrCount++;					
		}
		Attribute[] modifiedAttributes = workingCopy.getModifiedAttributes(); 
		// Flags are indexed by attribute rank, where 1 marks a modified attribute; ranks must be
		// below the full attribute count, not the filtered count, or the marking loop throws
		// ArrayIndexOutOfBoundsException.
		int modifiedAttr[] = new int[clsAttributes.length];
		Attribute[] realAttributes = new Attribute[arr.size()];
		realAttributes = arr.toArray(new Attribute[0]); 		

		try {		
			// Sorting relies on Attribute's natural ordering; if it throws, the stack trace is
			// printed and building continues with the array as it was left.
			Arrays.sort(realAttributes);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		for(modifiedAttrCount=0;modifiedAttrCount<modifiedAttributes.length;modifiedAttrCount++){
			modifiedAttr[modifiedAttributes[modifiedAttrCount].getRank()] = 1;
		}

		objectElement.setAttribute(new org.jdom.Attribute("Class",origClassNamePriorToAugmentation));
		objectElement.setAttribute(new org.jdom.Attribute("PrimaryKey", String.valueOf(((BusinessObject)workingCopy).getPrimaryKey())));
		// The object's own ID is taken from idMap before any referenced object's, so with an empty
		// map this object becomes ID_1 and its first referenced object ID_2.
		objectElement.setAttribute(new org.jdom.Attribute("ID","ID_"+String.valueOf(getNextAvailablenteger(idMap, workingCopy))));
		// Also writes ModificationType; isNew is true only for an inserted object that is neither
		// updated nor deleted, and it disables modification tracking for every attribute below.
		boolean isNew = isNewTran(workingCopy, objectElement);

		for(int attrbuteCount=0;attrbuteCount<realAttrCount;attrbuteCount++){
			Element attributeElement;
			Element attributeArrElements;
			Element attributeIterElements;
			Element attributeValue = new Element("Value");
			Class attrType = realAttributes[attrbuteCount].getType();
			if(realAttributes[attrbuteCount] == null)
				continue;
			Object o;
			// The transaction decides below whether a reference is written as an IDREF or as a
			// plain value.
			EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
			Transaction tran = gsc.getTransaction();
			AttributeAccessor attrAccessor = AttributeAccessor.find(realAttributes[attrbuteCount]);
			try{
				// A getter failure is treated like a null value, and null attributes are left out
				// of the output entirely, unlike null collections handled in the helpers.
				o = (attrAccessor.get(workingCopy));
			} catch (Throwable e) {
				o = null;
			}			
			if(o == null)
				continue;			
			// Only objects that are both Transactional and BusinessObject and are held in the
			// current transaction become IDREFs; any other non-collection object falls through to
			// the plain branch and is written with String.valueOf.
			if(o instanceof Transactional && o instanceof BusinessObject && tran.hasTransactional((Transactional)attrAccessor.get(workingCopy))){ 				
				attributeElement = new Element("Attribute");
				attributeElement.setAttribute(new org.jdom.Attribute("Name",realAttributes[attrbuteCount].getName()));
				// For a new object this writes no ModificationRequested flag and returns false, so
				// only IDREF and PK are emitted and no Value child is added.
				boolean isModified = isAttributeModified(modifiedAttr, isNew, attributeElement, realAttributes[attrbuteCount]);
				attributeElement.setAttribute(new org.jdom.Attribute("IDREF","ID_"+String.valueOf(getNextAvailablenteger(idMap, attrAccessor.get(workingCopy)))));				
				if(workingCopy != null){
					attributeElement.setAttribute(new org.jdom.Attribute("PK",String.valueOf(((BusinessObject)attrAccessor.get(workingCopy)).getPrimaryKey())));
					if(isModified){
						// Original is the primary key referenced by workingCopy and
						// RequestedNewValue the one referenced by copy; when copy's getter fails
						// or returns null, the text Could not fetch the value is written instead.
						attributeValue.setAttribute(new org.jdom.Attribute("Original",String.valueOf(((BusinessObject)attrAccessor.get(workingCopy)).getPrimaryKey())));
						if(copy != null){ 
							try{
								o = (attrAccessor.get(copy));
							} catch (Throwable e) {
								o = null;
							}
							if(o != null){
								attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",String.valueOf(((BusinessObject)o).getPrimaryKey())));
							}else{
								attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",String.valueOf("Could not fetch the value")));							
							}
						}				
						attributeElement.addContent(attributeValue);
					}
				}
				objectElement.addContent(attributeElement);
			}
			else if(attrType.isArray()){
				// Arrays and Iterables share the CollectionAttributes element and differ only in
				// CollectionType and the helper that fills them.
				attributeArrElements = new Element("CollectionAttributes");
				attributeArrElements.setAttribute(new org.jdom.Attribute("Name",realAttributes[attrbuteCount].getName()));
				boolean isModified = isAttributeModified(modifiedAttr, isNew, attributeArrElements, realAttributes[attrbuteCount]);
				attributeArrElements.setAttribute(new org.jdom.Attribute("CollectionType","Array"));
				handleArrays(workingCopy, copy, idMap,
						attributeArrElements, attrAccessor, isModified);
				objectElement.addContent(attributeArrElements);
			} 
			else if(Iterable.class.isAssignableFrom(attrType)){ 			
				attributeIterElements = new Element("CollectionAttributes");				
				attributeIterElements.setAttribute(new org.jdom.Attribute("Name",realAttributes[attrbuteCount].getName()));
				boolean isModified = isAttributeModified(modifiedAttr, isNew, attributeIterElements, realAttributes[attrbuteCount]);
				attributeIterElements.setAttribute(new org.jdom.Attribute("CollectionType","Iterable"));
				attrAccessor = AttributeAccessor.find(realAttributes[attrbuteCount]); 
				handleIterables(workingCopy, copy, idMap,
						attributeIterElements, attrAccessor, isModified);
				objectElement.addContent(attributeIterElements);
			}
			else{
				String workingCopyVal; 
				attrAccessor = AttributeAccessor.find(realAttributes[attrbuteCount]);
				attributeElement = new Element("Attribute");
				attributeElement.setAttribute(new org.jdom.Attribute("Name",realAttributes[attrbuteCount].getName()));
				boolean isModified = isAttributeModified(modifiedAttr, isNew, attributeElement, realAttributes[attrbuteCount]);

				try{
					o = (attrAccessor.get(workingCopy));
				} catch (Throwable e) {
					o = null;
				}
				if(o != null){
					workingCopyVal = String.valueOf(attrAccessor.get(workingCopy));
				}else{
					workingCopyVal = "Unable to Fetch";
				}
				// For a new object the current value is itself the requested one, so it goes to
				// RequestedNewValue; otherwise it is the Original.
				if(isNew)
					attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",workingCopyVal));
				else
					attributeValue.setAttribute(new org.jdom.Attribute("Original",workingCopyVal));				
				// Only modified attributes of an existing object get copy's getter result as
				// RequestedNewValue; for example Original 5 with copy holding 7 yields a Value
				// with Original="5" and RequestedNewValue="7".
				if(isModified && copy != null){
					try{
						o = (attrAccessor.get(copy));
					} catch (Throwable e) {
						o = null;
					}					
					String copyVal;
					if(o != null){
						copyVal = String.valueOf(o);
					}else{
						copyVal = "Unable to Fetch";
					}
					attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",String.valueOf(copyVal)));
				}
				attributeElement.addContent(attributeValue);
				objectElement.addContent(attributeElement);
			}
		}
		return objectElement;
	}

	/**
	 * Checks run in the order Inserted, Updated, Deleted, and each later match overwrites
	 * ModificationType, so Deleted wins over Updated and both win over Inserted; if none match, no
	 * ModificationType is written and false is returned.
	 */
	private static boolean isNewTran(Transactional workingCopy,
			Element objectElement) {
		boolean isNew = false;
		if(workingCopy.isNew()){
			objectElement.setAttribute(new org.jdom.Attribute("ModificationType","Inserted"));
			isNew = true;
		}
		if(workingCopy.isUpdated()){
			objectElement.setAttribute(new org.jdom.Attribute("ModificationType","Updated"));
			isNew = false;
		}
		if(workingCopy.isDeleted()){
			objectElement.setAttribute(new org.jdom.Attribute("ModificationType","Deleted"));
			isNew = false;
		}
		return isNew;
	}

	/**
	 * Writes one Attribute child, holding a Value child, per non-null element of workingCopy's
	 * array. CollectionSize counts every slot, so [a, null, b] gives CollectionSize 3 but only two
	 * children, and a null array gives CollectionSize 0 with no children.
	 */
	private static void handleArrays(Transactional workingCopy,
			Transactional copy, Map idMap, Element attributeArrElements,
			AttributeAccessor attrAccessor, boolean isModified) {
		Element attributeValue;
		Element attributeArrElement;
		EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
		Transaction tran = gsc.getTransaction();
		Object o = attrAccessor.get(workingCopy);
		if(o == null){
			attributeArrElements.setAttribute(new org.jdom.Attribute("CollectionSize","0"));							
		}else{
			attributeArrElements.setAttribute(new org.jdom.Attribute("CollectionSize",String.valueOf(Array.getLength(o))));			
			for(int arrayCount=0;arrayCount<Array.getLength(attrAccessor.get(workingCopy));arrayCount++){
				attributeArrElement = new Element("Attribute");
				if(Array.get(attrAccessor.get(workingCopy), arrayCount) != null){
					attributeValue = new Element("Value");
					// Business objects in the transaction get IDREF and PK, plus, when modified
					// and copy is present, Original and RequestedNewValue primary keys taken from
					// the same index of copy's array.
					if(isTransnalAndBusObj(workingCopy, attrAccessor, tran, arrayCount)){						
						attributeArrElement.setAttribute(new org.jdom.Attribute("IDREF","ID_"+String.valueOf(getNextAvailablenteger(idMap, Array.get(attrAccessor.get(workingCopy),arrayCount)))));
						if(workingCopy != null){
							attributeArrElement.setAttribute(new org.jdom.Attribute("PK",String.valueOf(((BusinessObject)Array.get(attrAccessor.get(workingCopy), arrayCount)).getPrimaryKey())));
							if(isModified){
								attributeValue.setAttribute(new org.jdom.Attribute("Original",String.valueOf(((BusinessObject)Array.get(attrAccessor.get(workingCopy), arrayCount)).getPrimaryKey())));
								if(copy != null){
									try{
										// Any exception reading copy's element here, such as from
										// a shorter array or a null slot, is recorded as the text
										// Invocaton Exception instead of stopping the build.
										attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",String.valueOf(((BusinessObject)Array.get(attrAccessor.get(copy), arrayCount)).getPrimaryKey())));
									}catch(Exception e){
										attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue","Invocaton Exception"));
									}
								}						
							}
						}
					}else{
						// Plain elements follow the same rule as plain attributes:
						// RequestedNewValue when workingCopy is new, Original otherwise, then
						// copy's element at the same index when modified.
						String workingCopyVal = String.valueOf(Array.get(attrAccessor.get(workingCopy), arrayCount));
						if(workingCopy.isNew())
							attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",workingCopyVal));
						else
							attributeValue.setAttribute(new org.jdom.Attribute("Original",workingCopyVal));

						if(isModified){
							try{
								attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",String.valueOf(Array.get(attrAccessor.get(copy), arrayCount))));
							}catch(Exception e){ 
								attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue","Invocaton Exception"));					
							}
						}
					}
					attributeArrElement.addContent(attributeValue);
					attributeArrElements.addContent(attributeArrElement);
				}						
			}
		}
	}

	/**
	 * Re-reads the attribute and the element for each test and is called once per array index.
	 */
	private static boolean isTransnalAndBusObj(Transactional workingCopy,
			AttributeAccessor attrAccessor, Transaction tran, int arrayCount) {
		return Array.get(attrAccessor.get(workingCopy), arrayCount) instanceof Transactional 
				&& Array.get(attrAccessor.get(workingCopy), arrayCount) instanceof BusinessObject 
				&& tran.hasTransactional((Transactional)Array.get(attrAccessor.get(workingCopy),arrayCount));
	}

	/**
	 * Unlike the array helper, a null collection gets CollectionValue="null" instead of a
	 * CollectionSize, and CollectionSize is set only after iteration ends.
	 */
	private static void handleIterables(Transactional workingCopy,
			Transactional copy, Map idMap, Element attributeIterElements,
			AttributeAccessor attrAccessor, boolean isModified) {
		Element attributeValue;
		Element attributeIterElement;
		Object obj = attrAccessor.get(workingCopy);
		if(obj != null){
			Iterator itAttr = ((Iterable)obj).iterator();
			int iterCount = 0;
			while (itAttr.hasNext()) {
				attributeIterElement = new Element("Attribute"); 
				// The counter advances before the null check, so null members count toward
				// CollectionSize and later members stay aligned with copy; [a, null, b] gives
				// CollectionSize 3 and pairs b with copy's third member.
				iterCount++;
				Object objAttr = itAttr.next();
				if(objAttr == null)
					continue;
				attributeValue = new Element("Value");
				EpiSessionContext gsc = EpiSessionContext.getCurrentSession();
				Transaction tran = gsc.getTransaction();
				if(isTransnalAndBusObj(tran, objAttr)){ 
					attributeIterElement.setAttribute(new org.jdom.Attribute("IDREF","ID_"+String.valueOf(getNextAvailablenteger(idMap, objAttr))));
					if(objAttr != null)
						attributeIterElement.setAttribute(new org.jdom.Attribute("PK",String.valueOf(((BusinessObject)objAttr).getPrimaryKey())));
					if(isModified){
						if(workingCopy != null)
							attributeValue.setAttribute(new org.jdom.Attribute("Original",String.valueOf(((BusinessObject)objAttr).getPrimaryKey())));
						if(copy != null){
							try{
								// Copy's member is found by position iterCount - 1; a shorter copy
								// (NoSuchElementException) or a null member there is recorded as
								// Invocaton Exception.
								attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",String.valueOf(((BusinessObject)getIterableElement(copy, attrAccessor, iterCount - 1)).getPrimaryKey())));
							}catch(Exception e){
								attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue","Invocaton Exception"));
							}
						}
					}
				}else{
					String workingCopyVal = String.valueOf(objAttr);
					if(workingCopy.isNew())
						attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",workingCopyVal));
					else
						attributeValue.setAttribute(new org.jdom.Attribute("Original",workingCopyVal));
					if(isModified){
						try{
							// A null member in copy is written as the text null by String.valueOf
							// rather than raising an exception.
							attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue",String.valueOf(getIterableElement(copy, attrAccessor, iterCount - 1))));
						}catch(Exception e){
							attributeValue.setAttribute(new org.jdom.Attribute("RequestedNewValue","Invocaton Exception"));
						}
					}

				}
				attributeIterElement.addContent(attributeValue);
				attributeIterElements.addContent(attributeIterElement);	
			}
			attributeIterElements.setAttribute(new org.jdom.Attribute("CollectionSize",String.valueOf(iterCount)));	
		}else{
			attributeIterElements.setAttribute(new org.jdom.Attribute("CollectionValue","null"));
		}						
	}

	/**
	 * Same test as the array overload, applied to a member that has already been fetched.
	 */
	private static boolean isTransnalAndBusObj(Transaction tran, Object objAttr) {
		return objAttr instanceof Transactional && objAttr instanceof BusinessObject && tran.hasTransactional((Transactional)objAttr);
	}

	/**
	 * Starts a fresh iterator on copy's collection and skips index members, so index 2 returns the
	 * third member; each call walks from the start and throws NoSuchElementException when no
	 * member exists at that position.
	 */
	private static Object getIterableElement(Transactional copy, AttributeAccessor attrAccessor, int index) {
		Iterator it = ((Iterable)attrAccessor.get(copy)).iterator();
		for(int i = 0; i < index; i++)
			it.next();
		return it.next();
	}

	/**
	 * Existing objects get ModificationRequested true or false from the rank flags; new objects
	 * get neither value and are always reported unmodified.
	 */
	private static boolean isAttributeModified(int[] modifiedAttr,
			boolean isNew, Element attributeElement, Attribute realAttribute) {
		boolean isModified = false;
		if(!isNew){
			if(modifiedAttr[realAttribute.getRank()] != 0){
				attributeElement.setAttribute(new org.jdom.Attribute("ModificationRequested","true"));
				isModified = true;
			}else{
				attributeElement.setAttribute(new org.jdom.Attribute("ModificationRequested","false"));
				isModified = false;
			}
		}
		return isModified;
	}

	// Returns the id already assigned to key, or assigns and returns the next sequential one.
	@SuppressWarnings("unchecked")
	private static int getNextAvailablenteger(Map myMap, Object key){
		Integer idInt = (Integer)myMap.get(key);
		if(idInt == null){
			// The new ID is the map size after insertion, so with an empty map the first key gets
			// 1 and the next new key 2; keys are matched by equals and hashCode.
			myMap.put(key, myMap.size()+1);
			return (myMap.size());
		}
		return idInt;		
	}	
}
