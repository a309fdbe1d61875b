package tr.brirovex.extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * An ImageLoader whose images are cropped to a circle: the largest centred circle of each image.
 */
public class ImageLoaderCircle extends ImageLoader {

    public ImageLoaderCircle(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(Bitmap bitmap) {
        // The side is the shorter edge: a 300 × 200 image gives a 200 × 200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Moves the image so that its centre falls on the centre of the circle.
        Matrix matrix = new Matrix();
        // The offset is negative on the longer axis: for 300 × 200 the image moves by (-50, 0), so
        // 50 px are cut from each side.
        matrix.setTranslate((size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Pixels outside the circle stay transparent, since a new ARGB_8888 bitmap starts cleared.
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
