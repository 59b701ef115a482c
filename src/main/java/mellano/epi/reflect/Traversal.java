package mellano.epi.reflect;

import mellano.epi.error.EpiIllegalArgumentException;
import mellano.epi.log.Log;
import mellano.epi.log.LogManagerFactory;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * The Traversal class performs a traversal on any object, and collects
 * the traversed objects while traversing.<br>
 * Traversal maintains two objects for each object that it traversed:
 * <li>An object that was traversed (the traversed object itself).
 * <li>A collection of the traversed object's attributes that were accepted
 * for the traversal's result set.
 *
 * <p>
 * Traversal (or objects found by traversal)
 * can be collected after traversing the objects
 * form an arbitrary object, from a given Schema or by a filtering its
 * results according to a given filter.<br>
 * If a Schema or filter is given, only objects and attributes accepted by that
 * schema/filter are returned.
 *
 * @see mellano.epi.reflect.Filter
 * @see mellano.epi.reflect.Schema
 */
public class Traversal
{
   private static final Log log = LogManagerFactory.get().find(Traversal.class);

   /**
    * This is the shared default used whenever a caller passes no filter.
    */
   static final Filter nullFilterCN = new Filter();

   /**
    * This maps each traversed object to an ArrayList of its accepted attributes. HashMap equality
    * applies, so equal objects share one entry.
    */
   Map objects = new HashMap();

   /**
    * Set when the new-object callback asks to quit, so the whole traversal ends.
    */
   private boolean quit;

   public Traversal ()
   {
   }

   /**
    * Traverse <code>obj</code> laoding all objects it refers to to the current
    * traversal.
    *
    * @param obj An Object from which to start the traversal process.
    */
   public void traverse(Object obj)
   {
      traverse(obj, null, nullFilterCN);
   }

   /**
    * Traverse <code>obj</code> laoding any object referred to by a schema
    * attribute.
    * @param obj The Object to traverse.
    * @param schema The schema to follow
    */
   public void traverse(Object obj, Schema schema)
   {
      traverse(obj, schema, nullFilterCN);
   }

   /**
    * Traverse <code>obj</code> laoding and reporting found objects according to
    * the given schema and filter.
    */
   public void traverse(Object obj, Schema schema, Filter filter)
   {
      if (obj == null)
      {
         String msg = Msg.def.get(Msg.expNullArgCN,"obj");
         throw new EpiIllegalArgumentException(msg);
      }

      // Each call collects into a fresh map. Objects already seen by earlier traversals are
      // therefore visited again, and their attributes are merged afterwards.
      HashMap newMap = new HashMap ();

      if( filter == null )
      {
         filter = nullFilterCN;
      }

      quit = false;
      traversalChaining (obj, schema, filter, newMap);

      updateObjectsMap(newMap);
   }

   private void updateObjectsMap(HashMap newMap)
   {
      // The first traversal copies in the new map's entries. Later ones add only attributes not
      // already listed for an object.
      if (objects.isEmpty())
         objects.putAll(newMap);
      else
      {
         Iterator i = newMap.keySet().iterator();
         while (i.hasNext())
         {
            Object newObj = i.next();
            ArrayList newAttrs = (ArrayList)newMap.get(newObj);

            if (objects.containsKey(newObj))
            {
               ArrayList oldAttrs = (ArrayList)objects.get(newObj);

               for(Iterator j=newAttrs.iterator(); j.hasNext();)
               {
                  Object attr = j.next();
                  if (!oldAttrs.contains(attr))
                  {
                     oldAttrs.add(attr);
                  }
               }
            }
            else
            {
               objects.put (newObj,newAttrs);
            }
         }
      }
   }

   private boolean traversalChaining (Object obj, Schema schema, Filter filter,
                                      HashMap objsMap)
   {
      //
      // No need to revisit the object if it exists in the objsMap, since it
      // won't bring any new traverse path, and all values and relations were
      // cheched globally in the method that added the object to the map...
      //

      if (!objsMap.containsKey(obj))
      {
         // Quit returns false, and that result propagates up to stop the whole traversal. Skip
         // leaves the object out of the map and continues.
         FilterAction filterStatus = filter.newObjectCb (this, schema, obj);

         if( filterStatus == FilterAction.quitCN )
         {
            quit = true;
            return false;
         }
         if( filterStatus == FilterAction.skipCN )
         {
            return true;
         }

         //
         // Traverse by schema if given, otherwise traverse by the object's
         // class attributes
         //
         if (schema == null)
         {
            getAttrsFromObjClass(obj, filter, objsMap);
         }
         else
         {
            getAttrsFromSchemaClass(obj, schema, filter, objsMap);
         }
      }

      return !quit;
   }

   /**
    * Traverse any object according to its class attributes.
    *
    * insert the obj and the accepted attributes in the objects hashMap.
    */
   protected void getAttrsFromObjClass (Object obj, Filter filter,
                                        HashMap objsMap)
   {
      Class objClass = obj.getClass();
      ArrayList pickedAttrs = new ArrayList ();

      boolean traversalStatus = true;

      // The object is registered before its attributes are followed, so a cycle back to it stops
      // at the containsKey check.
      objsMap.put (obj, pickedAttrs);

      for (Iterator i=AttributeAccessor.findAttributes (objClass).iterator();
           i.hasNext() && traversalStatus; )
      {
         AttributeAccessor attr = (AttributeAccessor)i.next ();
         FilterAction filterStatus = filter.valueCb (this, null, obj, attr);

         // Quit from valueCb ends only this object's attribute loop. The traversal then continues
         // with the parent's remaining attributes.
         if( filterStatus == FilterAction.quitCN )
         {
            break;
         }
         if( filterStatus == FilterAction.skipCN )
         {
            continue;
         }
         // An attribute is recorded before its relations are followed, so it stays listed even if
         // the nested traversal quits.
         pickedAttrs.add(attr);

         traversalStatus = getRelationObjects (obj, null, filter, attr, objsMap);
      }
   }

   /**
    * Traverse the obj based on the given schema/class.
    *
    * Get object relations according to PK and Ptr attribute types in the
    * Schema/Class.
    *
    * insert the obj and the accepted attributes in the objects hashMap.
    */
   protected void getAttrsFromSchemaClass (Object obj, Schema schema,
                                           Filter filter, HashMap objsMap)
   {
      Iterator i;
      ArrayList attrSet;
      SchemaAttribute schemaAttr;
      AttributeAccessor attr;
      boolean traversalStatus = true;

      attrSet = new ArrayList ();

      objsMap.put (obj, attrSet);

      i = schema.getSchemaAttributes().iterator ();
      while (i.hasNext() && traversalStatus)
      {
         schemaAttr = (SchemaAttribute)i.next ();
         attr = schemaAttr.getAttribute ();
         // Schema attributes declared by a class that obj is not an instance of are skipped. This
         // lets one schema cover related classes.
         if (!attr.getDeclaringClass().isInstance(obj))
         {
            continue;
         }

         if( filter != null )
         {
            FilterAction status = filter.valueCb (this, schema, obj, attr);

            if (status==FilterAction.quitCN)
            {
               return;
            }
            if(status==FilterAction.skipCN)
            {
               continue;
            }
         }

         attrSet.add (attr);
         traversalStatus = getRelationObjects (obj, schemaAttr, filter, attr, objsMap);
      }
   }

   protected boolean getRelationObjects (Object obj, SchemaAttribute schemaAttr,
                                         Filter filter, AttributeAccessor attr,
                                         HashMap objsMap)
   {
      Object o;
      Collection collObjs;
      attr.getType();
      Schema relSchema=null;

      // Related objects are followed with the attribute's own schema. When traversing by class
      // this stays null, so the related objects are traversed by class too.
      if (schemaAttr!=null)
         relSchema = schemaAttr.getSchema();

      if ((!attr.isCollection () && !attr.isSet() && !attr.isList()))
      {
         if ( attr.isArray() )
         {
            // Only arrays whose component type is an object are followed. Null elements are
            // skipped.
            if (AttributeType.isObject(attr.getComponentType())) {
               Object arrayObjs = attr.get(obj);
                if (arrayObjs != null) {
                    for (int k = 0; k < Array.getLength(arrayObjs); ++k) {
                        o = Array.get(arrayObjs, k);
                        if (o == null) {
                            continue;
                        }
                        if (!traversalChaining(o, relSchema, filter, objsMap))
                            return false;
                    }
                }
            }
         }
         //
         // If it is an EpiPrimitiveType, there is no need to traverse it
         //
         else if (!attr.isEpiPrimitive ())
         {
            o = attr.get (obj);
            if (o != null) {
                return traversalChaining (o, relSchema, filter, objsMap);
            }
         }
      }
      else
      {
         // Set, list and collection attributes are read as a Collection. Null elements are
         // skipped, and a quit result ends the loop.
         if (AttributeType.isObject (attr.getComponentType ()))
         {
            collObjs = (Collection)attr.get (obj);
            if (collObjs!=null && !collObjs.isEmpty ())
            {
               for (Iterator j=collObjs.iterator (); j.hasNext();)
               {
                  o = j.next ();
                  if ( (o==null) )
                  {
                     continue;
                  }
                  if (!traversalChaining (o, relSchema, filter, objsMap))
                     return false;
               }
            }
         }
      }
      return true;
   }


   /**
    * Clear the map.
    */
   void clear()
   {
      objects.clear ();
   }

   /**
    * Return the objects's traversed attributes set.
    */
   public Collection getTraversedAttributes(Object obj)
   {
      Collection attrs = (Collection)objects.get (obj);
      Collection col;

      // An untraversed object gets a new empty list. A traversed one gets a read-only view that
      // reflects later merges.
      if (attrs==null)
         col = new ArrayList ();
      else
         col = Collections.unmodifiableCollection (attrs);

      return col;
   }

   /**
    * Return the objects set.
    */
   public Collection getTraversedObjects()
   {
      // This is a read-only live view. It changes as later traversals add objects.
      return Collections.unmodifiableCollection (objects.keySet());
   }

   /**
    * A method that indicates if an object exists in the traversal object set.
    *
    * @param obj The object to be searched upon.
    *
    * @return true if the object exists inside the object set, or false if not
    */
   public boolean contains (Object obj)
   {
      if (objects.containsKey(obj))
         return true;

      return false;
   }

   /**
    * Return the number objects on the objects set.
    */
   public int size()
   {
      return objects.size();
   }
}
