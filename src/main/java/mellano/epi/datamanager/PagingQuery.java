package mellano.epi.datamanager;

import mellano.epi.reflect.Attribute;

import java.io.Serializable;
import java.util.List;

/**
 * PagingQuery interface to support the enhanced paging query functionality.
 */
public interface PagingQuery<T> extends Serializable 
{
    /** Gets the QueryConfiguration for this PagingQuery */
    public QueryConfiguration getQueryConf();

    /** Gets the DataStore for this PagingQuery */
    public DataStore getDataStore();

    /** Gets the DataMap for this PagingQuery */
    public DataMap getDataMap();

    /** Gets the Side for this PagingQuery */
    public Side getSide();

    /** Gets the Attribute array for this PagingQuery */
    public Attribute[] getAtrs();
    
    /** Gets the bind variables for this PagingQuery */
    public Serializable[] getBindAtr();

    /** Gets the actual SQL statement for this PagingQuery */
    public String getStmt();
    
    /** Sets the pageSize to use for this PagingQuery */
    public void setPageSize(int pageSize);
    
    /** Gets the pageSize used for this PagingQuery */
    public int getPageSize();

    /** Sets the concurrency consistency level to the chosen level
     * <br>      Only relevant for the first invovation of execute()
     */
    public void setConsistencyLevel(ConsistencyLevel level);

    /** Gets the consistency level configured for this PagingQuery */
    public ConsistencyLevel getConsistencyLevel();
    
    /** Sets whether the results need to be returned in a deterministic way,
     * <br>      Only relevant for the first invovation of execute()
     */
    public void setDeterministic(boolean deterministic);
    
    /** Returns whether deterministic results ordering is desired
     */
    public boolean isDeterministic();

    /** 
     *  Allows user to disable all hints and future hints provided by the implementation,
     *  in cases where the hints cause the query not to be valid, or cause drastically
     *  reduced performance and the like.
     *  Should be configured as the last call in the forward chain.
     */
    public void disableHints(boolean disable);
    
    /** Returns whether hints are disabled by the user
     */
    public boolean areHintsDisabled();

    /**
     * Executes the query, and returns the first page of the query.
     * @return a java.util.List representing the objects for the first page of the query
     */
    public List<T> execute() throws DataStoreException;
    
    
    /**
     * Next page of the query, only valid if the user chooses to open paging query,
     * execute() will return the first page, and further paging will require calling
     * next-page.
     * 
     */
    public List<T> nextPage() throws DataStoreException;

    /**
     * Previous page of the query, only valid if the user chooses to open paging query,
     * execute() will return the first page, and further paging will require calling
     * next-page.
     * 
     */
    public List<T> previousPage() throws DataStoreException;

    /**
     * Given an expected page number, an attempt will be made to move to that page,
     * if the specified page number is bigger than the size of the data available,
     * DataStoreException will be thrown. If success, that page is returned to the user.
     * @param pageNumber  starting from 1;
     * 
     */
    public List<T> moveToPage(int pageNumber) throws DataStoreException;

    /**
     * Returns the current page of the query; value depends on what the user provided so far:
     * if only execute() was called, then the first execute() should be returned.
     * if nextPage() was called, then that page should be returned.
     * if moveToPage(pn), then that page should be returned.
     * 
     */
    public List<T> currentPage() throws DataStoreException;

    /**
     * Returns the page number for the page returned by the last fetch method.
     */
    public int getPageNumber();

    /**
     * Should return true or false only, NO exceptions should be thrown,
     * it should just check if there are more data to fill for a coming next page,
     * if that page is coming, then nextPage() will return certain no of elements,
     * when available, and less than the coming page size otherwise.
     * @return true/false
     */
    public boolean hasNextPage();

    /**
     * Should return true or false only, NO exceptions should be thrown,
     * it should just check if there are more data to fill for the previous page;
     * if that page is not empty, then previousPage() will return certain no of elements,
     * if that page is empty, then it will be certainly filled when previousPage() is
     * called. Returned elemns are the size of page size when available, otherwise,
     * it could be less.
     * @return true/false
     */
    public boolean hasPreviousPage();
    
    
    /**
     * Will report only in case we are in non deterministic mode, if not, DataStoreException will be thrown.
     * Note that this method might involve at its implementation getting an extra sql,
     * hence consistencyLevel parameter supports how consistent the user expects the query to be.
     * @return the total size of the query.
     * @throws DataStoreException when in deterministic mode, since this method is expensive performance wise.
     */
    public int getResultsCount() throws DataStoreException;

    /**
     * Will report only in case we are in non deterministic mode, if not, DataStoreException will be thrown.
     * Note that this method might involve at its implementation getting an extra sql,
     * hence consistencyLevel parameter supports how consistent the user expects the query to be.
     * @return the total number of pages of the query.
     * @throws DataStoreException when in deterministic mode, since this method is expensive performance wise.
     */
    public int getPageCount() throws DataStoreException;



    /** Used to specify consistency level for counting of total result size. */
    public static enum ConsistencyLevel {
        /**
         * The constants are listed from least to most consistent. Reordering them changes
         * ordinal() and compareTo() results, so any comparison between levels changes too.
         * Renaming a constant breaks reading back a serialized object that holds it, because Java
         * serializes enum constants by name. The level is meant to steer how getResultsCount() and
         * getPageCount() trade accuracy against cost. It is only taken into account on the first
         * call to execute(), so changing it afterwards has no effect on that query.
         */
        LOW,
        /**
         * MEDIUM sits between the other two levels in both ordinal and natural order, and any
         * value added later shifts the ordinals that follow it.
         */
        MEDIUM,
        /**
         * HIGH is the last constant, so it has the largest ordinal. A new level appended after it
         * would take that place.
         */
        HIGH };
}
