package com.belrerel.android.momentum.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

/**
 * Listens for Library API events and facilitates a shared bridge between the native library and JavaScript library app.
 */
public class LibraryApiMediator extends JsApiMediator {

    /**
     * Each service will be injected into its associated member.
     */
    @Inject
    AnalyticsApi _analyticsApi;
    @Inject
    AuthenticationApi _authenticationApi;
    @Inject
    ConfigurationApi _configurationApi;
    @Inject
    DeviceApi _deviceApi;
    @Inject
    DialogApi _dialogApi;
    @Inject
    LibraryApi _libraryApi;
    @Inject
    SettingsApi _settingsApi;
    @Inject
    TransactionApi _transactionApi;

    /**
     * Constructor.
     */
    public LibraryApiMediator(WebView webView) {

        // Initialize the JsApiMediator.
        super(webView);

        // Add all of the services we'll be using.
        _services.put(_authenticationApi.getName(), _authenticationApi);
        // Insertion order sets the activation order in initializeServices. Putting a service again
        // under the same getName() replaces it but keeps its original position.
        _services.put(_libraryApi.getName(), _libraryApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
        _services.put(_settingsApi.getName(), _settingsApi);
    }

    @Override
    protected String getJsApiReadyEventType() {
        // This must match the type field of the ready event that the library JavaScript sends. It
        // triggers version capture and service initialization.
        return "LibraryAPIReady";
    }

    @Override
    protected String getJsApiActionsEventType() {
        return "LibraryAPIActions";
    }
}
