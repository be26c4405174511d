/*
 * Drives MapActivity under Robolectric through startup, the location prompt, page geolocation,
 * loading-screen fades, clip playback and pause/resume. Each test starts a fresh activity and
 * feeds it events directly: permission results through the shadow activity, page callbacks through
 * the WebView's registered clients, and surface and measure calls on the texture view. The @Before
 * step describes the raw loading clip so the shadow MediaPlayer can prepare it, and records every
 * player created. The main looper is paused, so tests idle it before checking posted or animated
 * work.
 */
package co.dorralia.benches;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private static final String MAP_URL = "https://map.example/";

    /**
     * JUnit makes a new instance per test, so this list holds only the players created during the
     * current test, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void describeClip() {
        // Turns a file descriptor into a string key, so the DataSource built below equals the one
        // made when the activity opens the same raw resource; shadow metadata and media info are
        // looked up by that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "loading@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(R.raw.loading);
        DataSource clip = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        // Declares the clip as 1000 ms long with no preparation delay, so an asynchronous prepare
        // completes on the next idle of the main looper.
        ShadowMediaPlayer.addMediaInfo(clip, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * startup requests and loads have already run.
     */
    private static MapActivity start() {
        return Robolectric.buildActivity(MapActivity.class).setup().get();
    }

    /**
     * Advances the paused main looper clock by one second, running whatever is posted or animated
     * within that time.
     */
    private static void idleOneSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startsWithTheMapTheLoadingScreenAndTheBanner() {
        MapActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.mapWebView) instanceof WebView);
        assertSame(activity.findViewById(R.id.loadingScreen), activity.findViewById(R.id.textureView).getParent());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void asksForLocationThenLoadsTheMapOnceAnswered() {
        // Granted, denied and a null result intent all lead to the same outcome: the map loads
        // once the prompt is answered, whatever the answer.
        for (Intent result : new Intent[]{answer(PackageManager.PERMISSION_GRANTED),
                answer(PackageManager.PERMISSION_DENIED), null}) {
            MapActivity activity = start();
            ShadowActivity shadow = shadowOf(activity);
            WebView map = activity.findViewById(R.id.mapWebView);
            ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
            assertEquals(132, request.requestCode);
            assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION},
                    request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            // Nothing is loaded while the prompt is pending.
            assertNull(shadowOf(map).getLastLoadedUrl());

            shadow.receiveResult(request.intent, Activity.RESULT_OK, result);
            assertNull(shadow.getNextStartedActivityForResult());
            assertEquals(MAP_URL, shadowOf(map).getLastLoadedUrl());
        }

        // With the permission already held, no prompt is started and the map loads during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        MapActivity granted = start();
        assertNull(shadowOf(granted).getNextStartedActivityForResult());
        assertEquals(MAP_URL, shadowOf((WebView) granted.findViewById(R.id.mapWebView)).getLastLoadedUrl());
    }

    /**
     * Mirrors the result of the system permission prompt: parallel arrays of permission names and
     * grant results.
     */
    private static Intent answer(int result) {
        return new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
    }

    @Test
    public void pageGeolocationIsAllowedOnlyToTheMapOrigin() {
        WebChromeClient client = shadowOf((WebView) start().findViewById(R.id.mapWebView)).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
        // Covers an exact match, a case and trailing-slash variant, another host, another scheme,
        // another port and a null origin; only the first two are allowed, and nothing is ever
        // retained.
        for (String origin : new String[]{"https://map.example", "HTTPS://Map.Example/", "https://other.example",
                "http://map.example", "https://map.example:8443", null}) {
            client.onGeolocationPermissionsShowPrompt(origin, callback);
        }
        assertEquals(Arrays.asList("https://map.example true false", "HTTPS://Map.Example/ true false",
                "https://other.example false false", "http://map.example false false",
                "https://map.example:8443 false false", "null false false"), answers);
    }

    @Test
    public void loadingScreenFadesOutWhenTheMapLoadsAndBackInOnError() {
        MapActivity activity = start();
        WebView map = activity.findViewById(R.id.mapWebView);
        WebViewClient client = shadowOf(map).getWebViewClient();
        View loadingScreen = activity.findViewById(R.id.loadingScreen);
        List<Animator> fades = new ArrayList<>();
        loadingScreen.animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                fades.add(animation);
            }
        });

        // An error before the first page finishes starts no fade, since the loading screen is
        // still showing.
        client.onReceivedError(map, WebViewClient.ERROR_HOST_LOOKUP, "no host", MAP_URL);
        idleOneSecond();
        assertTrue(fades.isEmpty());

        client.onPageFinished(map, MAP_URL);
        idleOneSecond();
        // One second after the page finishes, the screen is fully transparent; the next error
        // brings it back to fully opaque.
        assertEquals(0f, loadingScreen.getAlpha(), 0f);

        client.onReceivedError(map, WebViewClient.ERROR_HOST_LOOKUP, "no host", MAP_URL);
        idleOneSecond();
        assertEquals(1f, loadingScreen.getAlpha(), 0f);
    }

    @Test
    public void clipPlaysLoopingOnceTheSurfaceIsAvailable() {
        // The surface callback is invoked directly with the clip's 640x360 size; idling then
        // completes the zero-delay prepare.
        start().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one player is created, and it is left started and looping.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
    }

    @Test
    public void textureViewIsLaidOutAtItsSizeInPixels() {
        View textureView = start().findViewById(R.id.textureView);
        // The same 1080x1920 sizes come back in the layout params under both EXACTLY and AT_MOST,
        // so the size is taken from the spec whatever its mode.
        for (int mode : new int[]{MeasureSpec.EXACTLY, MeasureSpec.AT_MOST}) {
            textureView.measure(MeasureSpec.makeMeasureSpec(1080, mode), MeasureSpec.makeMeasureSpec(1920, mode));
            assertEquals(1080, textureView.getLayoutParams().width);
            assertEquals(1920, textureView.getLayoutParams().height);
        }
    }

    @Test
    public void pauseReleasesThePlayerAndResumePlaysTheClipAgain() {
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        controller.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        controller.pause();
        // END means the first player was released; resume creates a second player, at index 1,
        // which starts after the looper idles.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
        // Takes the activity through the rest of its lifecycle, so the second player is released
        // too.
        controller.pause().stop().destroy();
    }
}
