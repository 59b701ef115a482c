package mellano.epi.lock;

import java.util.Map;

/**
 * This interface is used by the encoder/decoder machinery when handing certain loading operations.
 * <p> <CODE> EncodedVersion.setTransEncoder("utf-8"); // until a setter is made </CODE>
 * <p> ... application code ...
 * <p> <code> EncodedVersion.setId2Class(Map { Integer -> className} from prior run
 * </code>
 * <p> ... application code ...
 * <p> <code> EncodedVersion.resetId2Class(); // again, until there is a setter
 * </code>
 */
public interface ClassIdManager {

  /**
   * The file name for the classId properties
   */
  public String getFileName();

  /**
   * Finds the class name for the given id
   * @param id The ID of the class for which the name is returned
   * @throws LockException in case of invalid ID
   * @return Name of the class
   */
  //FIXME: consider having implementation that doesn't need db exceptions
  public String findClassName(int id) throws LockException;

  /**
   * Finds the class for the given id
   * @param id The ID of the class for which the class will be returned
   * @throws LockException in case of invalid ID
   * @return the class object matching the given id
   */
  //FIXME: consider having implementation that doesn't need lock exceptions
  public Class findClass(int id) throws LockException;

  /**
   * Finds the id of the given class
   * @param clazz The class for which the ID will be returned
   * @throws LockException
   * @return the ID of the given class
   */
  public int getOrCreateClassId(Class clazz) throws LockException;

  /**
   * Finds the id of the given class
   * @param clazzName Name of the class which the ID will be returned
   * @throws LockException
   * @return the ID of the given class
   */
  public int getOrCreateClassId(String clazzName) throws LockException;

  /**
   * Gets the max class id.
   * <p>This corresponds to the prior "count rows" policy, which is too expensive
   * @return the max class id
   */
  public int getMaxClassId();

  /**
   * Get map between class name to id.
   * @return the maps class names to id
   */
  public Map getIdToClassName();
}
