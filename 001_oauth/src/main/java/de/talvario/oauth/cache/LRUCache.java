/*
 * Keeps a bounded, access-ordered map from an int key to a millisecond timestamp, and reports
 * whether a string's entry is younger than the expiry window. One shared instance is created
 * lazily with 10,000 slots and a one-hour window. Once a put pushes the size past capacity, the
 * least recently accessed entry is dropped.
 */
package de.talvario.oauth.cache;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache extends LinkedHashMap<Integer, Long> {
	
	private static final long serialVersionUID = 1L;
    private int capacity; 
    private long expire_in;
    
    private static LRUCache _lruCache=null;
    
    /**Create Singleton*/
    public static synchronized LRUCache getInstance(){

         if(_lruCache == null) {
        	 System.out.println("Initialize the cache");
    	     _lruCache = new LRUCache(10000, 0.75f, 60*60*1000);
         } 
       
         
         return _lruCache;
    }
     

    
    //Use third variable for access order
    public LRUCache( int cache_size,float load_factor, long expire_time){
    	super( cache_size,
    	         load_factor,  true);
        capacity = cache_size;
        expire_in= expire_time;
    }
     
    
    /** Overriding the condition for 
    * removing the oldest entry
    * when  size > capacity*/
    protected boolean removeEldestEntry(Map.Entry<Integer, Long> eldest)
    {
        return size() > capacity;
    }
 
    public boolean isPresent(String key){
     // The lookup key is the string's hashCode, so strings with equal hash codes share one entry;
     // a hit also moves the entry to the most recent end.
     Long lastServerMilliSeconds = get(key.hashCode());
        	
        	if(lastServerMilliSeconds!=null){
        		Long currentTime = new Date().getTime();
        		
        		Long elapsed = currentTime - lastServerMilliSeconds;
        		
        		if(elapsed>=expire_in)
        			   return false;
        		
        		else
        			   return true;
        	}
        	else
        		return false;

    }
    
    
}
