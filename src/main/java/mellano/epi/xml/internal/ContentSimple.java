/*
 * Binds one grammar element to one value looked up in a name/value map, and treats a Collection or
 * array value as repeated occurrences of that element. The lookup key is the explicit key given at
 * construction, or else the element's tag name, so validate, marshal and hasData all read the same
 * map entry. Validation checks the collection or array length against the inherited occurrence
 * bounds, then validates item by item and stops at the first error. Marshalling writes every item
 * when nth is -1, or only the nth item otherwise. An ArrayList whose data type is a list type,
 * NMTOKENS or IDREFS, and a short[] typed as hex binary, are handled as a single value instead.
 */
package mellano.epi.xml.internal;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.util.TypedList;
import mellano.epi.xml.CreateException;
import mellano.epi.xml.Grammar;
import mellano.epi.xml.IllegalValueException;
import mellano.epi.xml.NameValuePair;
import mellano.epi.xml.ValidationError;
import mellano.epi.xml.XmlConfig;
import mellano.epi.xml.XmlData;
import mellano.epi.xml.internal.datatypes.ListType;
import mellano.epi.xml.internal.datatypes.XmlHexBinary;
import mellano.epi.xml.internal.datatypes.XmlIDREFS;
import mellano.epi.xml.internal.datatypes.XmlNMTOKENS;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

 /******************************************/
 /********* ELEMENT StandAlone *************/

 //An optional key is kept to look up the appropriate NameValuePair
 //in the name/value map.
 //This helps to distinguish between the various
 //elements with the same class type
public class ContentSimple extends Content {
 /**
  * Set only through setElement, which rejects null, so every method may call getElement() without
  * a null check.
  */
 private GrammarElement element;
 /**
  * Stays null unless a constructor receives a key; getNVKey then falls back to the tag name.
  */
 private  String  nvKey = null ;
  //////////////////////////////////////////////////////////////////////////////////

 /**
  Construct Content in minOccur maxOccur condition
  */
 public ContentSimple(String key, GrammarElement item, int minOccur, int maxOccur, GAtom elem) {
  super(minOccur, maxOccur, elem);
  setElement(item);
  nvKey = key;
  }

 /**
  Construct Content in minOccur maxOccur condition without a lookup key */
 public ContentSimple(GrammarElement item, int minOccur, int maxOccur, GAtom elem) {
  super(minOccur, maxOccur, elem);
  setElement(item);
  }

 /**
  * This constructor passes no occurrence bounds, so the implicit super() call leaves them at
  * whatever Content's no-argument constructor sets.
  */
 public ContentSimple(String key, GrammarElement item, GAtom elem)
 {
  setElement(item);
  setParent(elem);
  nvKey = key;
  }

 public ContentSimple(GrammarElement item, GAtom elem)
 {
  setElement(item);
  setParent(elem);
  }

  /////////////////  Setters and Getters ///////////////////
 public void setElement(GrammarElement item){
  if (item == null) {
   throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "item"));
   }
  element = item;
  }

 public GrammarElement getElement(){
  return element;
  }

  //////////////////////////////////////////////////////////////////////////////////

  //only supports single or multiple occurence
 public ValidationError validate(Map emap, Grammar grammar, int nth)
  throws IllegalValueException
  {
  // A null result means the value is valid; any non-null ValidationError describes the first
  // problem found.
  ValidationError rtn =null;
  if (emap == null) {
   throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "emap"));
   }
  if (grammar == null) {
   throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "grammar"));
   }

  NameValuePair nv = (NameValuePair)emap.get(getNVKey());
  // An absent entry or null value returns before any bound check, so minOccurs is only tested
  // against a present but empty collection or array.
  if ((nv == null) || (nv.getValue() == null)) {
   return null;
   }

  Object obj = nv.getValue();
  Class type = obj.getClass();
  if (obj instanceof Collection) {
   // An ArrayList whose data type is a ListType goes to the element whole, with no
   // occurrence-count check.
   if(useArrayListAsType(obj))
   {
    rtn = getElement().validate(obj, grammar);
    return rtn;
    }
   Collection col = (Collection)obj;
   // A positive maxOccurs caps the size, and zero or below means no cap; for example, maxOccurs 3
   // with 4 items gives the max error.
   if (getMinOccurs() > 0 && col.size() < 1) {
    return new ValidationError(Msg.def.get( Msg.errMinContCN), obj, getTagName());
    }
   else if ((getMaxOccurs() > 0) && ((getMaxOccurs() < col.size()))) {
    return new ValidationError(Msg.def.get( Msg.errMaxContCN), obj, getTagName());
    }
   Iterator loop = col.iterator();
   // The loop condition ends iteration at the first non-null error.
   while ((loop.hasNext()) && (rtn == null)) {
    rtn = getElement().validate(loop.next(), grammar);
    }
   }
  else	if (type.isArray() && (!useArrayAsType(obj))) {
   int len = Array.getLength(obj);
   if (getMinOccurs() > 0 && len < 1) {
    return new ValidationError(Msg.def.get( Msg.errMinContCN), obj, getTagName());
    }
   else  if ((getMaxOccurs() > 0) && ((getMaxOccurs() < len))) {
    return new ValidationError(Msg.def.get( Msg.errMaxContCN), obj, getTagName());
    }
   for (int ndx = 0; ndx < len && rtn == null; ndx++) {
    rtn = getElement().validate(Array.get(obj, ndx), grammar);
    }
   }
  else  rtn = getElement().validate(obj, grammar);

  return rtn;
  }


  //MARSHAL//
  public boolean marshal(OutputSource out,
    Map emap,
    Grammar grammar,
    int tabs, int nth, XmlConfig xmlConf)
   throws IllegalValueException
   {
   if (out == null) {
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "out"));
    }
   if (emap == null) {
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "emap"));
    }
   // The return value is false when nothing was written, or when the element is PCDATA.
   NameValuePair nv = (NameValuePair)emap.get(getNVKey());
   if ((nv == null) || (nv.getValue() == null)) {
    return false;
    }
   Object obj = nv.getValue();
   Class type = obj.getClass();
   if (obj instanceof Collection) {
    Collection col = (Collection)obj;
    if (col.size() == 0) {
     return false;
     }
    // nth of -1 writes all items; any other value selects one item by position.
    if(nth == -1 )
    {
     if(obj instanceof TypedList)
     {
      TypedList tl = (TypedList)obj;
      int n = tl.size();
      for (int i = 0; i < n; i ++) {
       getElement().marshal(out, tl.get(i), grammar, tabs + 2, xmlConf);
       }
      }
     else if(col instanceof ArrayList)
     {
       List list = (List)col;
       int n = list.size();
       if(n > 0)
       {
        SimpleType st = getElement().getDataType();
        // NMTOKENS and IDREFS take the whole list as one value rather than one element per item.
        if(st != null && ((st instanceof XmlNMTOKENS) || (st instanceof XmlIDREFS)))
        {
         getElement().marshal(out, obj, grammar, tabs + 2, xmlConf);
         }
        else{
          for (int i = 0; i < n; i ++) {
           getElement().marshal(out, list.get(i), grammar, tabs + 2, xmlConf);
           }
          }
       }
      }
     else {
      Iterator itr = col.iterator();
      while (itr.hasNext()) {
       getElement().marshal(out, itr.next(), grammar, tabs + 2, xmlConf);
       }
      }
     }
    else {
     // When nth is past the end, nothing is written, yet the method still returns true.
     Object[] array = col.toArray();
     if (nth < array.length) {
      getElement().marshal(out, array[nth], grammar, tabs + 2, xmlConf);
      }
     }
    }
   else if (type.isArray()) {
    int len = Array.getLength(obj);
    if (len == 0) {
     return false;
     }
    // A primitive array such as short[] is passed whole whatever nth is, since it is one value
    // rather than repeated elements.
    if (type.getComponentType().isPrimitive()) {
     getElement().marshal(out, obj, grammar, tabs + 2, xmlConf);
     }
    else if (nth == -1) {
     for (int ndx = 0; ndx < len; ndx++) {
      getElement().marshal(out, Array.get(obj, ndx), grammar, tabs + 2, xmlConf);
      }
     }
    else {
     if (nth < len) {
      getElement().marshal(out, Array.get(obj, nth), grammar, tabs + 2, xmlConf);
      }
     }
    }
   else {
    getElement().marshal(out, obj, grammar, tabs + 2, xmlConf);
    //If the tag is for an element of PCDATA
    //the tag need not be closed
    //So return false
    if((getElement() instanceof GrammarPCDATA))
    {
     return false ;
      }
    }
   return true;
   }

  public GrammarElement findElement(String name) {
   if (name == null) {
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "name"));
    }
   // Only this content's own element can match, because a simple content holds no nested content.
   if (getElement().getTagName().equals(name)) {
    return getElement();
    }
   return null;
   }

  /**
   * The after argument is not used; a tag-name match returns this content itself.
   */
  public Content findElement(String name, String after) {
   if (name == null) {
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "name"));
    }
   if (getElement().getTagName().equals(name)) {
    return this;
    }
   return null;
   }

  public GrammarElement findElementByClass(Class cls) {
   if (cls == null) {
    throw new EpiIllegalArgumentException(Msg.def.get( Msg.expNullArgCN, "cls"));
    }
   // Compares by identity, so a subclass of the implementation class does not match.
   if (getElement().getImplClass() == cls) {
    return getElement();
    }
   return null;
   }

  public Object newInstance()
   throws CreateException
   {
   return getElement().newInstance();
   }

 /*
  * Returns the explicit key if one was given,
  * otherwise the tag name
  */
 public String getNVKey()
 {
  if(nvKey != null)
   return nvKey;
  else
   return getTagName();
 }

 public String getTagName()
 {
  return getElement().getTagName();
  }

 public boolean hasData(Map emap, Grammar grammar)
 {
  // A null map counts as no data, unlike validate and marshal, which throw.
  if (emap == null)
   return false;

  NameValuePair nv = (NameValuePair)emap.get(getNVKey());
  if ((nv == null) || (nv.getValue() == null))
   return false;

  Object obj = nv.getValue();
  Class type = obj.getClass();
  if (obj instanceof Collection)
  {
   Collection col = (Collection)obj;
   if (col.size() > 0)
    return true;
   return false;
  }

  // This is true even for a zero-length array, although marshal writes nothing for one.
  if (type.isArray())
   return true;  // whatever is in it is fine

  if (type.isPrimitive())
   return true;

  // An empty string counts as no data.
  if (type == String.class)
  {
   String str = (String) obj;
   if (str != null && str.length() > 0)
    return true;
   return false;
  }

  if (obj instanceof mellano.epi.reflect.Enum)
   return true;

  if (obj instanceof XmlData)
  {
   XmlData dat = (XmlData) obj;
   // XmlData defers to the element, which decides whether the value's own content is present.
   return getElement().hasData(obj, grammar);
  }

  // Any type not matched above reports no data.
  return false;
 }

 private boolean useArrayListAsType(Object obj)
 {
  if(obj instanceof ArrayList)
  {
   // Only an ArrayList is considered; other Collection types are always counted item by item.
   SimpleType st = getElement().getDataType();
   //An ArrayList whose datatype is a ListType is
   //validated as a single value.
   //Hence check whether it is a ListType.
   if(st != null && ListType.class.isAssignableFrom(st.getClass()))
    return true;
   }
   return false;
  }

 private boolean useArrayAsType(Object obj)
 {
  // Only a short[] whose data type is hex binary is treated as one value; every other array is a
  // sequence.
  if(obj instanceof short[])
  {
   SimpleType st = getElement().getDataType();
   if(st instanceof XmlHexBinary)
    return true;
   }
   return false;
  }
 }
