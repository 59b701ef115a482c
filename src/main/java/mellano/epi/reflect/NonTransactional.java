package mellano.epi.reflect;

/**
* Object that is Non-Transactional
**/
public interface NonTransactional {
    // Mostly just a tag to mark that NT objects are truly NT
}
