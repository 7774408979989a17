/*
 * Bridges a WebView to seven native services by registering each one in the inherited _services
 * collection under the name it reports. It also supplies the event type names that JsApiMediator
 * uses for this API's ready and actions events.
 */
package com.belrerel.android.momentum.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

/**
 * Mediator for the ReadingAPI, registering the services it exposes
 */
public class ReadingApiMediator extends JsApiMediator
{
    @Inject
    ReadingApi _readingApi;
    
    @Inject
    TransactionApi _transactionApi;
    
    @Inject
    DialogApi _dialogApi;

    @Inject
    DeviceApi _deviceApi;
    
    @Inject
    ConfigurationApi _configurationApi;

    @Inject
    AnalyticsApi _analyticsApi;
    
    @Inject
    FolioDataApi _folioDataApi;
    
    /**
     * Each put keys a service by its own getName() value, so two services reporting the same name
     * would leave only the later one registered.
     */
    public ReadingApiMediator(WebView webView)
    {
        super(webView);
        
        _services.put(_readingApi.getName(), _readingApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_folioDataApi.getName(), _folioDataApi);
    }

    @Override
    protected String getJsApiReadyEventType()
    {
        return "ReadingAPIReady";
    }

    @Override
    protected String getJsApiActionsEventType()
    {
        return "ReadingAPIActions";
    }
}
