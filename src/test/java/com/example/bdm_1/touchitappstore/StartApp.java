/*
 * Prints the launcher's visible view tree depth first, one line per view with its class, resource
 * entry name and any text and hint, indented two spaces per level.
 */
package com.example.bdm_1.touchitappstore;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the backend stand-in, opens the
 * launcher activity under Robolectric and prints what its screen shows.
 */
public class StartApp extends StoreTestCase {

    /**
     * A hidden view is skipped together with all its children, so only what is shown gets printed.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an assigned id print no name, since only positive ids are looked up as
        // resources.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // The hint is appended only when one is set.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() {
        SignUpActivity launcher = launch().get();
        System.out.println("Launcher " + launcher.getClass().getName() + " shows:");
        // Printing starts at the sign-up container rather than the window root, leaving out the
        // system decor.
        print(launcher.findViewById(R.id.signUpMainContainerFL), "  ");
    }
}
