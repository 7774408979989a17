/*
 * Text watcher that acts after each edit of one view. It asks the auth fragment to clear a
 * transient error for that view, passing the view ID, itself and its message. Only
 * afterTextChanged does anything; the other two callbacks are empty.
 */
package com.belrerel.android.momentum.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {
    private String _errorText = null;
    /**
     * Holds -1 only until the constructor stores the real view ID.
     */
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;

    public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int viewId, String errorText) {
        _authFragment = authFragment;
        _myViewId = viewId;
        _errorText = errorText;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    public void afterTextChanged(Editable editable) {
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public String getErrorText() {
        return _errorText;
    }
}
