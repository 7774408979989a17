/*
 * Shows library covers as rows in a ListView. A CoverAdapter packs several covers into each row,
 * and this view chooses how many from its measured width in dp and the device orientation. On
 * construction the view injects itself, reads spacing from XML attributes, adds the entitlement
 * banner and a spacer as header rows, and subscribes to LibraryModel changes. When the signed-in
 * state changes, the banner is shown or hidden on the UI thread so that its visibility follows
 * canShowEntitlementBanner.
 */
package com.belrerel.android.momentum.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.AssetUtils;
import com.belrerel.android.momentum.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * A GridView like ListView to accommodate for horizontal spacing
 * in between items.
 */
public class CoverGridView extends ListView
{
    private int _verticalSpacing = 0;
    private int _horizontalSpacing = 0;

    private float _dpiMultiplier;
    private CoverAdapter _adapter;

    @Inject
    AssetUtils _assetUtils;

    /**
     * Read once in processAttributes; together with the settings check, it decides whether a
     * banner row is ever inflated.
     */
    private boolean _bannerAvailable = false;
    /**
     * Stays null unless entitlementBannerConfigured() was true when the headers were added, so
     * every access goes through that check first.
     */
    private EntitlementBannerView _entitlementBanner;
    
    /**
     * A null setting counts the same as false: the banner stays visible after sign-in.
     */
    private Boolean _bannerAutoHide;
    
    @Inject
    SettingsService _settingsService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    LibraryModel _libraryModel;

    private Context _context;

    private AttributeSet _attrs;

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges)
        {
            for (PropertyChange<LibraryModel> propertyChange : propertyChanges)
            {  
                if (propertyChange.getPropertyName().equals("isSignedIn"))
                {
                    // The two sides are equal only when the desired state differs from the current
                    // one, for example signed out with a hidden banner, or signed in with
                    // auto-hide on and a visible banner; when the states already match, nothing is
                    // posted.
                    if (canShowEntitlementBanner() == !isShowingEntitlementBanner())
                    {
                        // show or hide the banner based on user authentication
                        CoverGridView.this.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (isShowingEntitlementBanner())
                                {
                                    _entitlementBanner.setVisibility(View.GONE);
                                }
                                else
                                {
                                    _entitlementBanner.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }                    
                }
            }
        }
    };

    /**
     * Injection must come first because processAttributes and the signal subscription both read
     * injected fields; the two-argument constructor repeats the same steps in the same order.
     */
    public CoverGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;

        processAttributes();

        // Gives pixels per dp: an xdpi of 320 yields a multiplier of 2.0, so a measured width of
        // 1080 pixels becomes 540 dp in onMeasure.
        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160f;

        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    public CoverGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
        _context = context;
        _attrs = attrs;

        processAttributes();

        _dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160f;
        
        _libraryModel.getChangedSignal().add(_changeHandler);
    }

    /**
     * Process xml attributes and apply to class variables
     */
    private void processAttributes()
    {
        _bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
        _bannerAvailable = _assetUtils.evaluateBannerAvailability();
        
        TypedArray a = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
        // The first and second attributes of the CoverGridView styleable give horizontal and
        // vertical spacing in pixels, defaulting to 0 when unset; both must be read before
        // addHeaders sizes the spacer row.
        _horizontalSpacing = a.getDimensionPixelOffset(0, 0);
        _verticalSpacing = a.getDimensionPixelOffset(1, 0);
        
        // add the entitlement banner and the vertical spacing as headers
        addHeaders();

        // Dont forget to recycle the TypedArray.
        a.recycle();
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {

        // Only a CoverAdapter is taken; any other adapter is not passed to ListView and leaves
        // _adapter unchanged. Spacing is set before the adapter is attached so that the first rows
        // are built with it.
        if (adapter instanceof CoverAdapter)
        {
            ((CoverAdapter) adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
            super.setAdapter(adapter);
            _adapter = (CoverAdapter) adapter;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Extract the width measurement in dp (density-independent pixels)
        float widthDp = getMeasuredWidth() / _dpiMultiplier;

        // Column counts are applied only once an adapter is set; setNumColumns ignores unchanged
        // values, so repeated measure passes do not refresh the data.
        if (_adapter != null)
        {
            // Portrait thresholds of 300, 512 and 1024 dp give 1 to 4 columns; landscape
            // thresholds of 400, 500, 700 and 1024 give 2 to 6. A 540 dp width gives 3 columns in
            // portrait and 4 in landscape.
            if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT)
            {
                if (widthDp < 300)
                {
                    _adapter.setNumColumns(1);
                }
                else if (widthDp < 512)
                {
                    _adapter.setNumColumns(2);
                }
                else if (widthDp < 1024)
                {
                    _adapter.setNumColumns(3);
                }
                else
                {
                    _adapter.setNumColumns(4);
                }
            }
            else
            {
                if (widthDp < 400)
                {
                    _adapter.setNumColumns(2);
                }
                else if (widthDp < 500)
                {
                    _adapter.setNumColumns(3);
                }
                else if (widthDp < 700)
                {
                    _adapter.setNumColumns(4);
                }
                else if (widthDp < 1024)
                {
                    _adapter.setNumColumns(5);
                }
                else
                {
                    _adapter.setNumColumns(6);
                }
            }
        }
    }

    // add the entitlement banner, then vertical spacing as a header
    private void addHeaders()
    {
        addEntitlementBanner();
        View view = new View(getContext());
        // The spacer spans the full width and is _verticalSpacing pixels tall; it is added after
        // the banner, so it sits between the banner and the first cover row.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, _verticalSpacing));
        addHeaderView(view);
    }

    private void addEntitlementBanner()
    {
        if (entitlementBannerConfigured())
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.list_entitlement_banner_row, null);
            
            _entitlementBanner = (EntitlementBannerView) view.findViewById(R.id.component_entitlement_banner);
            _entitlementBanner.setVisibility(View.GONE);
            addHeaderView(view);
            
            if(canShowEntitlementBanner())
            {
                _entitlementBanner.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private boolean canShowEntitlementBanner()
    {
        // True when the banner is configured and the user is either signed out or auto-hide is not
        // true: signed in with auto-hide true gives false, and signed in with auto-hide null gives
        // true.
        return ((entitlementBannerConfigured()) && (!_libraryModel.isSignedIn() || (_bannerAutoHide == null || !_bannerAutoHide)));
    }
    
    private boolean entitlementBannerConfigured()
    {
        return _bannerAvailable && !_settingsService.isAdobeContentViewer();
    }
    
    private boolean isShowingEntitlementBanner()
    {
        // Short-circuiting on entitlementBannerConfigured() keeps _entitlementBanner from being
        // read when no banner was inflated.
        return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != GONE;
    }
}
