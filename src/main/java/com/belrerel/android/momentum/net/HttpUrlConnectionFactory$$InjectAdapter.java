/*
 * Dagger binding that supplies HttpUrlConnectionFactory by calling its no-argument constructor;
 * there are no members to inject.
 */
package com.belrerel.android.momentum.net;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory>
    implements Provider<HttpUrlConnectionFactory> {

    public HttpUrlConnectionFactory$$InjectAdapter() {
        // The first key is the provider key and the second the members-injection key; true marks
        // the binding as a singleton, matching @Singleton on the class.
        super("com.belrerel.android.momentum.net.HttpUrlConnectionFactory",
            "members/com.belrerel.android.momentum.net.HttpUrlConnectionFactory",
            true, HttpUrlConnectionFactory.class);
    }

    @Override
    public HttpUrlConnectionFactory get() {
        HttpUrlConnectionFactory result = new HttpUrlConnectionFactory();
        return result;
    }
}
