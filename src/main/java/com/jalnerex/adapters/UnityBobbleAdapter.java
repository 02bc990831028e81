package com.jalnerex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import me.zalvenia.sdk.BobbleSDK;
import me.zalvenia.sdk.interfaces.BobblificationListener;
import me.zalvenia.sdk.interfaces.FaceDetectionListener;

 /******************************************************************************
 *
 *  This file is meant to be a bridge between our Java classes and Unity.
 *  All fockery when it comes to passing Java File objects to Unity
 *          is handled from here
 *
 ******************************************************************************/
public class UnityBobbleAdapter
{
    /**
     * Set only by setupSDK; the bobblify completion callback reads it to find the files directory,
     * so setupSDK must run before any bobblify request.
     */
    private static Context myCtx;

    /************************************
     * SDK RELATED APIS
     *--**********************************/

    public static void setupSDK(Context ctx, String clientID)
    {
        myCtx = ctx;
        BobbleSDK.initialize(ctx, clientID);
    }


    public static boolean isSDKReady()
    {
        return BobbleSDK.isReady();
    }

    /*
        this function is used by all messages that need to be sent to Unity
        we use a set format - always a single string in the format
        "reqID=<requestID>;<message>"
     */
    public static void sendToUnity(String requestID, String message)
    {
        // Example: requestID "7" and message "error=4002" give "reqID=7;error=4002". Neither part
        // is escaped, so a ';' or '=' inside either one changes how the string splits.
        String messageToSend = "reqID=" + requestID + ";" + message;
        // The target is the Unity GameObject "UnityBobbleListener" and its method "JavaMessage";
        // renaming either on the Unity side stops every reply.
        UnityPlayer.UnitySendMessage("UnityBobbleListener", "JavaMessage", messageToSend);
    }

    /**
     * This runs after the face check. Each call overwrites the same bobble.png, so two requests
     * finishing close together leave only the later image, while both replies carry the same path.
     */
    private static void reallyBobblify(final String reqID,
                                       final String imagePath,
                                       final String gender
    )
    {
        BobbleSDK.bobblify(imagePath, gender, new BobblificationListener()
        {
            @Override
            public void onBobblificationComplete(Bitmap bmp, long bobbleID)
            {
                try
                {
                    String bobblePath = myCtx.getFilesDir().getAbsolutePath() + "/bobble.png";
                    File f = new File(bobblePath);
                    FileOutputStream fOut = new FileOutputStream(f);
                    try
                    {
                        // PNG is lossless, so the quality value 85 has no effect on the output.
                        bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                        fOut.flush();
                    }
                    finally
                    {
                        fOut.close();
                    }


                    Log.d("UnityBobble::bobblify", "onComplete: " + bobblePath);
                    // Success reply, for example
                    // "reqID=7;error=0;bobblePath=<filesDir>/bobble.png;bobbleID=42".
                    sendToUnity(reqID, "error=0;bobblePath=" + bobblePath + ";bobbleID=" + bobbleID);
                }
                catch (Exception e)
                {
                    Log.d("UnityBobble::bobblify", "onError: " + e.getMessage());
                    // 4003 means the SDK succeeded but saving the bitmap failed.
                    sendToUnity(reqID, "error=4003");
                }
            }

            @Override
            public void onError(String s)
            {
                Log.d("UnityBobble::bobblify", "onError: " + s);
                // 4002 means the SDK itself reported a bobblification failure.
                sendToUnity(reqID, "error=4002");
            }
        });
    }

    /********************************************************************************
     * HERE BEGINS ACTUAL STUFF THAT WILL BE USED FROM Unity
     *******************************************************************************/

    /*
        function name: bobblify
        param 1: the request ID to uniquely identify a bobblification request.
                    This is populated by Unity
        param 2: the image path to be sent to the Bobble SDK for processing
        param 3: the gender passed to the Bobble SDK
        description: checks the image for faces, reports warnings for multiple or
                    no faces, then bobblifies the image and reports the result to Unity
    */
    public static void bobblify(final String reqID, final String imagePath, final String gender)
    {
        // Reply codes from this request are 4001 (face check failed), 5001 or 5002 (warnings) and
        // 4002 or 4003 (bobblify failed). A warning is sent before the final result, so Unity may
        // receive two messages for one reqID.
        BobbleSDK.checkImage(imagePath, new FaceDetectionListener()
        {
            @Override
            public void onSingleFaceDetection(RectF faceRectF)
            {
                Log.d("UnityBobble::bobblify", "onSingleFaceDetection with bitmap parameter: " + faceRectF.toString());
                reallyBobblify(reqID, imagePath, gender);
            }

            @Override
            public void onMultipleFaceDetection(List<RectF> facesRectFList)
            {
                Log.d("UnityBobble::bobblify", "onMultipleFaceDetection with bitmap parameter: " + facesRectFList.toString());
                // More than one face is only a warning, and bobblification still goes ahead.
                sendToUnity(reqID, "warning=5001");
                reallyBobblify(reqID, imagePath, gender);
            }

            @Override
            public void onNoFaceDetection()
            {
                Log.d("UnityBobble::bobblify", "onNoFaceDetection called");
                // No face is also only a warning, and bobblification is still attempted.
                sendToUnity(reqID, "warning=5002");
                reallyBobblify(reqID, imagePath, gender);
            }

            @Override
            public void onError(String s)
            {
                Log.d("UnityBobble::bobblify", "onError: " + s);
                // When the face check errors, bobblification does not run, so this is the only
                // reply for this request.
                sendToUnity(reqID, "error=4001");
            }
        });
    }
}
