/*
 * Static holder that the camera screen fills with the captured bytes and rotation before it
 * finishes; dispose resets them to null and 0.
 */
package jp.co.renrirex.playground.map.camera;

public class ResultHolder {

    private static byte[] image;
    private static int rotation;

    public static void setImage(byte[] inputImage){
        ResultHolder.image = inputImage;
    }

    public static byte[] getImage(){
        return image;
    }

    public static void setRotation(int rotation) {
        ResultHolder.rotation = rotation;
    }

    public static int getRotation() { return rotation; }

    public static void dispose() {
        setImage(null);
        setRotation(0);
    }
}
