package request;

import p.i_2;
import p.k_2;
import p.l_2;
import p.n_2;

import app.pool.d_2;

public class ImageRequest extends l_2<byte[]> {
    private final n_2.b_2<byte[]> listener;


    /**
     * Creates a new GET request.
     *
     * @param url      Адреса запроса
     * @param listener Обработчик, вызываемый при успешном получении ответа
     */
    public ImageRequest(String url, n_2.a_2 errorListener,
                        n_2.b_2<byte[]> listener) {
        super(0, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected n_2<byte[]> G(i_2 response) {
        byte[] imageData = response.b;
        // Only a non-null body reaches n_2.c. A null body goes to n_2.a with a new k_2 instead.
        if (imageData == null) {
             return n_2.a(new k_2());
        }
        return n_2.c(imageData, d_2.a(response));
    }

    @Override
    protected void i(byte[] response) {
        // Hands the bytes to the listener unchanged.
        this.listener.a(response);
    }
}
