package request;

import app.cache.CachePolicy;

import d4.k_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import p.i_2;
import p.l_2;
import p.n_2;
import p.t_2;

public class MultipartUploadRequest extends l_2<JSONObject> {
    private final n_2.b_2<JSONObject> listener;
    private final b4.d_2 multipartEntity;

    public MultipartUploadRequest(String url, n_2.a_2 errorListener,
                                  n_2.b_2<JSONObject> listener, File file) {
        super(1, url, errorListener);
        this.listener = listener;

        // Every file is labelled image/jpeg under part name "image", whatever it holds, and the
        // file's own name is sent as the file name.
        multipartEntity = k_2.f().a("image", file, c4.a_2.a("image/jpeg"),
                file.getName()).d();
    }

    @Override
    protected n_2<JSONObject> G(i_2 response) {
        return ApiJsonRequest.parseJsonResponse(response, CachePolicy.DEFAULT);
    }

    @Override
    protected void i(JSONObject response) {
        this.listener.a(response);
    }

    @Override
    public byte[] l() {
        // The whole entity is written into memory, so memory use grows with the file size. On
        // IOException a null body is returned after logging.
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        try {
            multipartEntity.writeTo(byteOutputStream);
            return byteOutputStream.toByteArray();
        } catch (IOException e) {
            t_2.c("IOException writing to ByteArrayOutputStream");
            return null;
        }
    }

    @Override
    public String m() {
        // Taken from the same entity that l() writes, so this header and the body always agree.
        return multipartEntity.getContentType().getValue();
    }
}
