/*
 * Callback interface that receives a width and a height.
 */
package app.inapp;

public interface DimensionListener {
  void onDimensionsChanged(int originalWidth, int originalHeight);
}
