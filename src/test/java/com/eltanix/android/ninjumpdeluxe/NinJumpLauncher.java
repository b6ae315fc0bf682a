/*
 * Launches the game once with a purchase server running. It then prints the recorded engine calls,
 * the view tree of the main layout and the attached addons grouped by type. The server's URL goes
 * to BFSOvermindSimpleRequest through a system property before the launch, and the finally block
 * stops the server whether or not the run fails.
 */
package com.eltanix.android.ninjumpdeluxe;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltanix.android.engine.app.BFSActivityAddon;
import com.eltanix.android.overmind.BFSOvermindSimpleRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.PurchaseServer;

/**
 * The start: launches the game on Robolectric as Android would and prints what the player sees.
 * Run with: mvn -q test -Dtest=NinJumpLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class NinJumpLauncher
{
    @Test
    public void start() throws Exception
    {
        PurchaseServer server = PurchaseServer.start();
        // Set before the launch, so the property is already there when the activity starts.
        System.setProperty(BFSOvermindSimpleRequest.SERVER_PROPERTY, server.url());
        try
        {
            ActivityController<NinJumpActivity> controller = AndroidHost.launch();
            NinJumpActivity activity = controller.get();
            System.out.println("Engine calls: " + AndroidHost.engineCalls());
            System.out.println("On screen:");
            print(activity.getMainLayout(), "  ");
            System.out.println("Addons:");
            for (BFSActivityAddon.AddonType type : BFSActivityAddon.AddonType.values())
            {
                BFSActivityAddon[] addons = activity.getAddonsWithType(type);
                // The null check skips any type for which getAddonsWithType answers null.
                for (int i = 0; addons != null && i < addons.length; i++)
                {
                    System.out.println("  " + type + ": " + addons[i].getName());
                }
            }
            // Ends the activity inside the try, so the server stops only after the activity is
            // gone.
            controller.pause().stop().destroy();
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * Prints one line per view, depth first: the class, the text for a TextView, visibility,
     * position on screen and size. Each level of children is indented two more spaces.
     */
    private static void print(View view, String indent)
    {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Any visibility other than VISIBLE or GONE prints as invisible.
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : (view.getVisibility() == View.GONE ? "gone" : "invisible");
        String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(String.format("%s%s%s %s at (%d,%d) size %dx%d", indent, view.getClass().getSimpleName(), text, visibility,
                at[0], at[1], view.getWidth(), view.getHeight()));
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
