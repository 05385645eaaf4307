// Stand-in for androidx.activity's ComponentActivity: activity results on the framework's startActivityForResult.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

public class ComponentActivity extends Activity {
    // Request codes of registered launchers start here, clear of the activity's own codes
    private static final int FIRST_REQUEST_CODE = 100;
    private final List<Registration<?, ?>> registrations = new ArrayList<>();

    private static class Registration<I, O> {
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.contract = contract;
            this.callback = callback;
        }

        void dispatch(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }

    /**
     * This stub registers at any time and hands out sequential request codes from 100. androidx
     * instead throws IllegalStateException when registration happens after the activity has
     * started.
     */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final int requestCode = FIRST_REQUEST_CODE + registrations.size();
        registrations.add(new Registration<>(contract, callback));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(ComponentActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int index = requestCode - FIRST_REQUEST_CODE;
        if (index >= 0 && index < registrations.size()) {
            registrations.get(index).dispatch(resultCode, data);
        }
    }
}
