package ru.fendeza.vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.util.ReflectionHelpers;

import ru.fendeza.vpn.QrCaptureActivity;

/**
 * Stand-in for what the phone's camera sees (a device): holds a picture of a QR code with the
 * given text in front of the camera that QrCaptureActivity opened, as NV21 preview frames made
 * with zxing, so the activity's own decoding reads it. Like a hand that turns the phone, it shows
 * the picture again a quarter turn further each time (at most the four orientations) until the
 * scanner has finished.
 */
@SuppressWarnings("deprecation")
public final class QrCameraStandIn {
    private QrCameraStandIn() {}

    /** Returns false when the activity has no open camera to show the picture to. */
    public static boolean showQrCode(QrCaptureActivity activity, String text) throws Exception {
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        if (camera == null) {
            return false;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        // Sends at most four frames, synchronously, unlike a real camera, which keeps sending
        // frames while previewing.
        for (int turn = 0; turn < 4 && !activity.isFinishing(); turn += 1) {
            for (int y = 0; y < size.height; y += 1) {
                for (int x = 0; x < size.width; x += 1) {
                    boolean dark = x >= left && x < left + side && y >= top && y < top + side && code.get(x - left, y - top);
                    frame[y * size.width + x] = (byte) (dark ? 16 : 235);
                }
            }
            shadowOf(camera).invokePreviewCallback(frame);
            code.rotate90();
        }
        return true;
    }
}
