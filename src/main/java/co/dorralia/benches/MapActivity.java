/*
 * Shows a web map behind a looping loading video and a banner ad. onCreate asks for coarse
 * location, reads the bundled video's size, and wires the texture view, web view and web view
 * client to this activity. The map page loads at once if location is already granted, or else from
 * onRequestPermissionsResult. A media player plays the video on the texture view's surface; it is
 * built when that surface becomes available, or on resume while the surface still exists, and
 * released on pause, on destroy and when the surface goes away. mapFinishedLoading and
 * mapErrorOcurred fade the loading screen out or back in.
 */
package co.dorralia.benches;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class MapActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {

    /**
     * Request code matched in onRequestPermissionsResult; any value works as long as no other
     * request here uses it.
     */
    private static final int REQUEST_COARSE_LOCATION = 132;
    private static final String LOG_TAG = MapActivity.class.getName();
    private static final String MAP_URL = "https://map.example/";
    private MediaPlayer mMediaPlayer;
    /**
     * Set from the texture in onSurfaceTextureAvailable and cleared in onSurfaceTextureDestroyed;
     * onResume builds a player only while it is non-null.
     */
    private Surface surface;
    private VideoTextureView videoTextureView;
    /**
     * Pixel size of the loading video, filled by calculateVideoSize; it stays 0 if parsing fails,
     * and float division by 0 then gives Infinity or NaN rather than an exception.
     */
    private float mVideoHeight, mVideoWidth;
    private WebView mapWebView;
    private FrameLayout loadingScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        // The request is asynchronous, so the result only says whether a dialog was shown; the
        // answer arrives in onRequestPermissionsResult.
        boolean needsToAskPermissions = loadPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,REQUEST_COARSE_LOCATION);

        // Runs before the surface can exist, so the video size is known before any player sizes
        // the view.
        calculateVideoSize();

        loadingScreen = findViewById(R.id.loadingScreen);
        videoTextureView = findViewById(R.id.textureView);
        videoTextureView.mapActivity = this;
        // With this activity as listener, onSurfaceTextureAvailable starts playback once the view
        // has a surface.
        videoTextureView.setSurfaceTextureListener(this);

        mapWebView = findViewById(R.id.mapWebView);
        mapWebView.getSettings().setJavaScriptEnabled(true);
        mapWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mapWebView.getSettings().setGeolocationEnabled(true);
        mapWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Log.d("geolocation permission"," permission >>>" + origin);
                // Location is granted only to an origin with the map's scheme, host and port;
                // passing false for retain means the grant is not kept, so later requests prompt
                // again.
                callback.invoke(origin, isMapOrigin(origin), false);
            }
        });

        MapWebViewClient webViewClient = new MapWebViewClient();
        webViewClient.mapActivity = this;
        mapWebView.setWebViewClient(webViewClient);

        WebSettings webSettings = mapWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Load now only if the permission was already granted; otherwise the page starts once the
        // user has answered.
        if(!needsToAskPermissions)
            mapWebView.loadUrl(MAP_URL);

      AdView mAdView = findViewById(R.id.adView);

        // The emulator is registered as a test device, so ads requested from it are served as test
        // ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mAdView.loadAd(adRequest);
    }

    private static boolean isMapOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri mapUri = Uri.parse(MAP_URL);
        Uri originUri = Uri.parse(origin);
        return mapUri.getScheme().equalsIgnoreCase(originUri.getScheme())
                && mapUri.getHost().equalsIgnoreCase(originUri.getHost())
                && mapUri.getPort() == originUri.getPort();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
            // Nulling the field lets onPause, which may run first, and any later check see that no
            // player is left.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

    }
    /**
     * Reads the height and width metadata of the raw loading video as strings and parses them into
     * mVideoHeight and mVideoWidth. On a parse or I/O failure it only logs, and the fields keep
     * their earlier values.
     */
    private void calculateVideoSize()
    {
        try
        {
            // Get the dimensions of the video
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.loading);
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            metaRetriever.release();
            afd.close();
            mVideoHeight = Float.parseFloat(height);
            mVideoWidth = Float.parseFloat(width);
        }
        catch(NumberFormatException e)
        {
            Log.d(LOG_TAG, e.getMessage());
        }
        catch(IOException e)
        {
            Log.d(LOG_TAG, e.getMessage());
        }
        finally
        {
        }
    }

    /**
     * The sizes of the two measure specs are used as the view's width and height in pixels.
     */
    public void updateVideoSize(final int widthMeasureSpec,final  int heightMeasureSpec)
    {
        Log.d(LOG_TAG, "updateVideoSize widthMeasureSpec: " + widthMeasureSpec +
                " ,heightMeasureSpec: " + heightMeasureSpec);
        // MeasureSpec.getSize drops the mode bits, so an EXACTLY spec for 1080 pixels gives 1080.
        updateTextureViewSize(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    private void updateTextureViewSize(final  int viewWidth,final int viewHeight)
    {
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        // The branch depends on how the video compares with the view on each axis. Example: a
        // 1920x1080 video in a 1080x1920 view is wider but shorter, so the first three tests fail
        // and the last gives scaleX = (1920/1080)/(1080/1920) ≈ 1.78/0.5625 ≈ 3.16.
        if (mVideoWidth > viewWidth && mVideoHeight > viewHeight) {
            Log.d(LOG_TAG, "updateTextureViewSize mVideoWidth > viewWidth && mVideoHeight > viewHeight -> mVideoWidth: "+mVideoWidth+" , viewWidth: "+viewWidth +" , mVideoHeight: "+mVideoHeight+" , viewHeight: "+viewHeight );
            scaleX = mVideoWidth / viewWidth;
            scaleY = mVideoHeight / viewHeight;
        } else if (mVideoWidth < viewWidth && mVideoHeight < viewHeight) {
            Log.d(LOG_TAG, "updateTextureViewSize mVideoWidth < viewWidth && mVideoHeight < viewHeight -> mVideoWidth: "+mVideoWidth+" , viewWidth: "+viewWidth +" , mVideoHeight: "+mVideoHeight+" , viewHeight: "+viewHeight );
            scaleY = viewWidth / mVideoWidth;
            scaleX = viewHeight / mVideoHeight;
        } else if (viewWidth > mVideoWidth) {
            Log.d(LOG_TAG, "updateTextureViewSize viewWidth > mVideoWidth -> mVideoWidth: "+mVideoWidth+" , viewWidth: "+viewWidth );
            scaleY = (viewWidth / mVideoWidth) / (viewHeight / mVideoHeight);
        } else if (viewHeight > mVideoHeight) {
            Log.d(LOG_TAG, "updateTextureViewSize viewHeight > mVideoHeight -> mVideoHeight: "+mVideoHeight+" , viewHeight: "+viewHeight );
            scaleX = (viewHeight / mVideoHeight) / (viewWidth / mVideoWidth);
        }
        float xScale = viewWidth / mVideoWidth;
        float yScale = viewHeight / mVideoHeight;
        // Takes the smaller axis ratio times 1.5. Example: a 1080x1920 view and a 720x1280 video
        // give 1.5 on both axes, so scale is 2.25.
        float scale = (Math.min(xScale,yScale))*1.5f;

        int videoWidth = (int)((viewWidth) *scale );
        int videoHeight = (int)((viewHeight) *scale);

        int pivotPointX = videoWidth/2;
        int pivotPointY = videoHeight/2;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale, pivotPointX, pivotPointY);
        Log.d(LOG_TAG, "updateTextureViewSize mVideoWidth: "+mVideoWidth+", mVideoHeight: "+mVideoHeight+", viewWidth: "+viewWidth+", viewHeight: "+viewHeight +", scaleX: "+scaleX+" , scaleY: "+scaleY+" , xScale: "+xScale+" , yScale: "+yScale+", scale: "+scale);
        // The view is laid out at exactly the width and height passed in; the scale values above
        // are only written to the log.
        videoTextureView.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
    }

    public void mapFinishedLoading(WebView webView)
    {
        // Each fade starts from the view's current alpha and lasts one second, leaving the view's
        // own alpha at its end value.
        float alpha = loadingScreen.getAlpha();
        // A view caught partway through a fade still passes this check, so a new call starts a
        // fresh fade toward the target from the current alpha.
        if(alpha != 0) {
            loadingScreen.animate().alpha(0f).setDuration(1000);
        }
    }

    public void mapErrorOcurred(WebView webView)
    {
        float alpha = loadingScreen.getAlpha();
        if(alpha != 1) {
        loadingScreen.animate().alpha(1f).setDuration(1000);
        }
    }

    /**
     * Builds a new player that draws on the current surface; callers call it only after surface
     * has been set, from onSurfaceTextureAvailable or from onResume when surface is non-null.
     */
    private void generateMediaPlayer(){


        try {
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.loading);

            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
            afd.close();
            mMediaPlayer.setSurface(surface);
            // Looping makes the video restart by itself at its end.
            mMediaPlayer.setLooping(true);
            // Async prepare to make sure UI is not blocked
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.setLooping(true);
                    // Playback starts only here, after the asynchronous prepare has finished.
                    mediaPlayer.start();
                    mediaPlayer.setLooping(true);
                    Log.d("MediaPlayer","onPrepared");
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                    Log.d("MediaPlayer","onCompletion");
                    mediaPlayer.reset();
                    generateMediaPlayer();
                }
            });

            // Before layout, getWidth and getHeight return 0, which makes the view 0 by 0 pixels.
            updateTextureViewSize(videoTextureView.getWidth(),videoTextureView.getHeight());
        } catch (IllegalArgumentException e) {
            Log.d(LOG_TAG, e.getMessage());
        } catch (SecurityException e) {
            Log.d(LOG_TAG, e.getMessage());
        } catch (IllegalStateException e) {
            Log.d(LOG_TAG, e.getMessage());
        } catch (IOException e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    /**
     * The player is released on pause and rebuilt on resume while the surface is still there, or
     * when a surface becomes available again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first launch the surface does not exist yet, so nothing happens here and
        // onSurfaceTextureAvailable starts playback.
        if (surface != null) {
            generateMediaPlayer();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Kept so each player built later, including on resume, draws on this same surface.
        surface = new Surface(surfaceTexture);

        Log.d("SurfaceTexture","onSurfaceTextureAvailable!");
        generateMediaPlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        surface.release();
        surface = null;
        // Returning true tells the TextureView to release the SurfaceTexture itself, since nothing
        // draws on it after this.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }


    /**
     * Returns true only when the permission was missing and a request was sent; if it is already
     * granted, it returns false and onCreate loads the map at once.
     */
    private boolean loadPermissions(String perm,int requestCode) {
        boolean hasToAskPermissions = false;
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            hasToAskPermissions = true;
            ActivityCompat.requestPermissions(this, new String[]{perm}, requestCode);
        }
        return hasToAskPermissions;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("TAG","dialog onRequestPermissionsResult");
        switch (requestCode) {
            // Both outcomes load the map, so after a dialog the page loads exactly once, whatever
            // the answer.
            case REQUEST_COARSE_LOCATION: {
                // An empty array means the request was interrupted and is handled like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("TAG","dialog onRequestPermissionsResult granted");
                    mapWebView.loadUrl(MAP_URL);
                } else {
                    Log.d("TAG","dialog onRequestPermissionsResult denied");
                    // The map still loads, without location; the next start asks again.
                    mapWebView.loadUrl(MAP_URL);
                }
                return;
            }
            default: {
                // Request codes not issued here go to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
