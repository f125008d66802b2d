/*
 * Implements Parcelable.ClassLoaderCreator by forwarding every call to the wrapped callbacks, so
 * both createFromParcel overloads and newArray end up in the same callbacks object.
 */
package compat;

import android.annotation.TargetApi;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

/**
 * Адаптер {@link ParcelableCompatCreatorCallbacks} под интерфейс
 * {@link Parcelable.ClassLoaderCreator}.
 */
@TargetApi(13)
class ParcelableCreatorAdapter<T> implements Parcelable.ClassLoaderCreator<T> {

  /**
   * Адаптируемые колбэки.
   */
  private final ParcelableCompatCreatorCallbacks<T> delegate;

  /**
   * Конструктор.
   *
   * @param delegate адаптируемые колбэки
   */
  public ParcelableCreatorAdapter(ParcelableCompatCreatorCallbacks<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  public T createFromParcel(Parcel parcel) {
    // The framework may call either overload. This one has no class loader to pass, so it hands
    // null to the same two-argument callback.
    return delegate.createFromParcel(parcel, null);
  }

  @Override
  public T createFromParcel(Parcel parcel, ClassLoader classLoader) {
    return delegate.createFromParcel(parcel, classLoader);
  }

  @Override
  public T[] newArray(int size) {
    return delegate.newArray(size);
  }
}
