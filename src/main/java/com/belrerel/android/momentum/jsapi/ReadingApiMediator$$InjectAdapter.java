/*
 * Lets Dagger fill the seven service fields of a ReadingApiMediator that already exists, then
 * passes the same object to the JsApiMediator members binding so that inherited injected fields
 * are set as well. Dagger calls attach first to resolve one binding per dependency key, then
 * getDependencies to learn which bindings must be linked. Only after linking does it call
 * injectMembers, which reads each binding with get(). The adapter never creates instances itself.
 */
package com.belrerel.android.momentum.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * <p>Injection adapter for ReadingApiMediator. This allows injection on non-Activity objects.</p>
 * Use with application.getApplicationGraph().inject(someInstance);
 *
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements
        MembersInjector<ReadingApiMediator> {
    private Binding<TransactionApi> _transactionApi;
    private Binding<DialogApi> _dialogApi;
    private Binding<DeviceApi> _deviceApi;
    private Binding<ConfigurationApi> _configurationApi;
    private Binding<AnalyticsApi> _analyticsApi;
    private Binding<ReadingApi> _readingApi;
    private Binding<FolioDataApi> _folioDataApi;
    private Binding<JsApiMediator> supertype;

    public ReadingApiMediator$$InjectAdapter() {
        // The null provide key makes this binding members-only: it injects into an object built
        // elsewhere, under the members key that inject(someInstance) looks up, and false marks it
        // as not a singleton.
        super(null, "members/com.belrerel.android.momentum.jsapi.ReadingApiMediator", false,
                ReadingApiMediator.class);
    }

    @Override
    public void attach(Linker linker) {
        this._transactionApi = (Binding<TransactionApi>) linker.requestBinding(
                "com.belrerel.android.momentum.jsapi.TransactionApi", ReadingApiMediator.class);
        this._dialogApi = (Binding<DialogApi>) linker.requestBinding(
                "com.belrerel.android.momentum.jsapi.DialogApi", ReadingApiMediator.class);
        this._deviceApi = (Binding<DeviceApi>) linker.requestBinding(
                "com.belrerel.android.momentum.jsapi.DeviceApi", ReadingApiMediator.class);
        this._configurationApi = (Binding<ConfigurationApi>) linker.requestBinding(
                "com.belrerel.android.momentum.jsapi.ConfigurationApi", ReadingApiMediator.class);
        this._analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding(
                "com.belrerel.android.momentum.jsapi.AnalyticsApi", ReadingApiMediator.class);
        this._readingApi = (Binding<ReadingApi>) linker.requestBinding(
                "com.belrerel.android.momentum.jsapi.ReadingApi", ReadingApiMediator.class);
        this._folioDataApi = (Binding<FolioDataApi>) linker.requestBinding(
                "com.belrerel.android.momentum.jsapi.FolioDataApi", ReadingApiMediator.class);
        // The parent type's members binding is requested with mustHaveInjections false and library
        // true, so linking accepts a JsApiMediator that declares no injectable members of its own.
        supertype = (Binding<JsApiMediator>)linker.requestBinding("members/com.belrerel.android.momentum.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every dependency, the supertype included, goes into the members-injection set because
        // each is used only to fill fields, never to call a constructor.
        injectMembersBindings.add(this._transactionApi);
        injectMembersBindings.add(this._dialogApi);
        injectMembersBindings.add(this._deviceApi);
        injectMembersBindings.add(this._configurationApi);
        injectMembersBindings.add(this._analyticsApi);
        injectMembersBindings.add(this._readingApi);
        injectMembersBindings.add(this._folioDataApi);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ReadingApiMediator object) {
        object._transactionApi = this._transactionApi.get();
        object._dialogApi = this._dialogApi.get();
        object._deviceApi = this._deviceApi.get();
        object._configurationApi = this._configurationApi.get();
        object._analyticsApi = this._analyticsApi.get();
        object._readingApi = this._readingApi.get();
        object._folioDataApi = this._folioDataApi.get();
        // Delegating to the supertype binding sets the fields that JsApiMediator declares; without
        // this call, those inherited members would stay unset.
        supertype.injectMembers(object);
    }
}
