package com.adobe.reader;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.image.BitmapPool;
import com.belrerel.android.momentum.utils.DeviceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;

public class ARApp
{
    private static ARBitmapPool _arBitmapPool = null;
    private static Context _context = null;

    @Inject
    static BitmapPool _bitmapPool;

    @Inject
    static DeviceUtils _deviceUtils;

    public static void init( Context context )
    {
        _context = context;

        
        // init reads the injected _bitmapPool, so static injection must have run before this call,
        // or the pool wraps whatever value the field holds then.
        _arBitmapPool = new ARBitmapPool( _bitmapPool );
    }   

    public static void close()
    {
        // Requires init to have run first; the pool object itself is kept, only the context is
        // dropped.
        _arBitmapPool.clear();
        _context = null;
    }   

    public final static Context getAppContext()
    {
        Context appContext = null;
        
        // _context is null before init and after close, and this returns null then; callers such
        // as getCurrentMemoryUsage and getMemoryClass dereference the result without checking.
        if ( _context == null )
        {
            Log.e( "ARApp", "NULL context" );
        }
        else
        {
            appContext = _context.getApplicationContext();
        }
        
        return appContext;
    } 
    
    public static boolean checkAndUpdateFirstLaunch() {
        return false;
    }
    
    public static int getCurrentMemoryUsage()
    {
        int memUsage = 0;
        int pid[] = { android.os.Process.myPid() };
        
        Debug.MemoryInfo meminfo[] = ( (ActivityManager) getAppContext().getSystemService( Context.ACTIVITY_SERVICE ) ).getProcessMemoryInfo( pid );
        
        // Debug.MemoryInfo values are in kB. From ICS on, only the Dalvik heap PSS is used; before
        // that, native PSS is subtracted from the total, so other PSS is still counted.
        memUsage = ( runningOnICSOrAbove() ? meminfo[0].dalvikPss : (meminfo[0].getTotalPss() - meminfo[0].nativePss) );
        
        Log.d( "ARApp.getCurrentMemoryUsage", "memUsage = " + memUsage + "  dalvikPss = " + meminfo[0].dalvikPss + "  otherPss = " + meminfo[0].otherPss + "  nativePss = " + meminfo[0].nativePss + "  totalPss = " + meminfo[0].getTotalPss() );
        
        return memUsage;
    }
    
    public static boolean runningOnHoneycombOrAbove()
    {
        return ( android.os.Build.VERSION.SDK_INT >= HONEYCOMB );
    }
    
    
    
    public static boolean runningOnICSOrAbove()
    {
        return ( android.os.Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH );
    }
    
    /** Cached max heap limit; 0 until computed. */
    private static double sMaxHeapLimit = 0.0d;
    
    public static void setViewModePreference( int mode )
    {
    }
    
    public static int getViewModePreference()
    {
        return 2;
 
    }
    
    public static void setNightModePreference( boolean nightMode )
    {
        
    }
    
    public static boolean getNightModePreference() {
        return false;
    }

    public static ARBitmapPool getBitmapPool()
    {
        return _arBitmapPool;
    }
    
    public static Dimension getDeviceScreenDimension()
    {
        return _deviceUtils.getUsableScreenDimensions();
    }
    
    /**
     * Get the maximum heap limit that can be used by the app. If the heap usage
     * goes beyond this limit, the app will get an OutOfMemoryError or get
     * terminated for taking up too much RAM.
     * 
     * The end result of this call is that we use only 80% of the heap size limit imposed by
     * Android framework on Honeycomb and above, and use only 70% on all platforms before
     * Honeycomb.
     * 
     * @return The max heap limit
     */
    public static double getMaxHeapLimit() {        
        // Zero means not yet computed; the value is worked out once and then reused for the life
        // of the process.
        if ( sMaxHeapLimit == 0 ) {
            
            // If the limit has not been set yet, set it now.
            int heapClass = getMemoryClass();
            
            if ( ARApp.runningOnHoneycombOrAbove() ) {                          
                
                // heapClass is in MB, and multiplying by 1024 gives kB, the unit
                // getCurrentMemoryUsage returns. For example, 0.80 * 256 * 1024 = 209715.2.
                sMaxHeapLimit = POST_HONEYCOMB_MAX_HEAP_LIMIT * heapClass * 1024; 
            }
            else {
                
                sMaxHeapLimit = PRE_HONEYCOMB_MAX_HEAP_LIMIT * heapClass * 1024; 
            }
            
            android.util.Log.d("MemoryLog ARApp.getMaxHeapLimit", "Actual heap limit = " + heapClass + "  maxHeapLimit = " + sMaxHeapLimit + "  API level = " + android.os.Build.VERSION.SDK_INT);
        }

        return sMaxHeapLimit;
    }
    
    /**
     * Get memory class that Android allots to each Java process. If the app is running on
     * Honeycomb or above, get the large heap memory class. 
     * @return The memory class
     */
    private static int getMemoryClass() {        
        ActivityManager ams = (ActivityManager) getAppContext().getSystemService( Context.ACTIVITY_SERVICE );
        int smallMemoryClass = ams.getMemoryClass();
        int largeMemoryClass = smallMemoryClass; 
                
        if ( ARApp.runningOnHoneycombOrAbove() ) {
            // Get the large heap memory class for Honeycomb and above
            // If the method "getLargeMemoryClass" is not found, use
            // "smallMemoryClass" instead.
            try {
                // Looked up by reflection so the call resolves at runtime; on any of the caught
                // failures, largeMemoryClass keeps the small class value.
                Method getLargeMemoryClassMethod = ActivityManager.class.getMethod( "getLargeMemoryClass" );
                largeMemoryClass = (Integer) getLargeMemoryClassMethod.invoke( ams ); 
            }
            catch ( NoSuchMethodException e ) {
            }
            catch ( IllegalArgumentException e ) {
            }
            catch ( IllegalAccessException e ) {
            }
            catch ( InvocationTargetException e ) {
            }
        }
        
        android.util.Log.d( "MemoryLog ARApp.getMemoryClass", "Memory class = " + smallMemoryClass + "  Large memory class = " + largeMemoryClass );
        return largeMemoryClass; 
    }
    
    /**
     * Whether the device is a Nexus 7.
     */
    public static boolean isNexus7() {
    	// Exact model match ignoring case; names that only contain this text do not match.
    	return android.os.Build.MODEL.equalsIgnoreCase(NEXUS_7);
    }
    

    //Held constants from Build.VERSION_CODES{ ... }
    private static final int HONEYCOMB = 11;
    private static final int ICE_CREAM_SANDWICH = 14;
    private static final String NEXUS_7 = "Nexus 7";
    
    //Multiplier for heap size for respective platforms
    private static final double POST_HONEYCOMB_MAX_HEAP_LIMIT = 0.80;
    private static final double PRE_HONEYCOMB_MAX_HEAP_LIMIT = 0.70;
    
}
