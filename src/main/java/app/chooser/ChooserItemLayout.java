/*
 * Parcelable set of seven integers (width, height, four paddings and a spacing) carried between
 * components as one value. The two field-taking constructors differ only in whether spacing is
 * given. The parcel constructor reads all seven values back in the same order that writeToParcel
 * writes them.
 */
package app.chooser;

import android.os.Parcel;
import android.os.Parcelable;

public class ChooserItemLayout implements Parcelable {
  /**
   * These defaults of 2 take effect only through the no-argument constructor; the other
   * constructors overwrite them.
   */
  private int width = 2;
  private int height = 2;
  private int paddingLeft = 2;
  private int paddingTop = 2;
  private int paddingRight = 2;
  private int paddingBottom = 2;
  /**
   * There is no initializer, so spacing is 0 unless a constructor or setter sets it.
   */
  private int spacing;

  /**
   * Leaves spacing at 0; use the seven-argument form or setSpacing when a gap is needed.
   */
  public ChooserItemLayout(
      int width, int height, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
    this.width = width;
    this.height = height;
    this.paddingLeft = paddingLeft;
    this.paddingTop = paddingTop;
    this.paddingRight = paddingRight;
    this.paddingBottom = paddingBottom;
  }

  public ChooserItemLayout(
      int width,
      int height,
      int paddingLeft,
      int paddingTop,
      int paddingRight,
      int paddingBottom,
      int spacing) {
    this.width = width;
    this.height = height;
    this.paddingLeft = paddingLeft;
    this.paddingTop = paddingTop;
    this.paddingRight = paddingRight;
    this.paddingBottom = paddingBottom;
    this.spacing = spacing;
  }

  private ChooserItemLayout(Parcel in) {
    width = in.readInt();
    height = in.readInt();
    paddingLeft = in.readInt();
    paddingTop = in.readInt();
    paddingRight = in.readInt();
    paddingBottom = in.readInt();
    spacing = in.readInt();
  }

  public int getSpacing() {
    return spacing;
  }

  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public int getPaddingTop() {
    return paddingTop;
  }

  public void setPaddingTop(int paddingTop) {
    this.paddingTop = paddingTop;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getPaddingLeft() {
    return paddingLeft;
  }

  /**
   * Sets spacing to 2 so that, together with the field defaults, all seven values start at 2.
   */
  public ChooserItemLayout() {
    spacing = 2;
  }

  public void setPaddingLeft(int paddingLeft) {
    this.paddingLeft = paddingLeft;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getPaddingRight() {
    return paddingRight;
  }

  public void setPaddingRight(int paddingRight) {
    this.paddingRight = paddingRight;
  }

  public int getPaddingBottom() {
    return paddingBottom;
  }

  public void setPaddingBottom(int paddingBottom) {
    this.paddingBottom = paddingBottom;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The field order here defines the wire format. The private parcel constructor must read the
   * same seven ints in the same order, or values shift into the wrong fields.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(width);
    dest.writeInt(height);
    dest.writeInt(paddingLeft);
    dest.writeInt(paddingTop);
    dest.writeInt(paddingRight);
    dest.writeInt(paddingBottom);
    dest.writeInt(spacing);
  }

  public static final Creator<ChooserItemLayout> CREATOR =
      new Creator<ChooserItemLayout>() {
        @Override
        public ChooserItemLayout createFromParcel(Parcel in) {
          return new ChooserItemLayout(in);
        }

        @Override
        public ChooserItemLayout[] newArray(int size) {
          return new ChooserItemLayout[size];
        }
      };
}
