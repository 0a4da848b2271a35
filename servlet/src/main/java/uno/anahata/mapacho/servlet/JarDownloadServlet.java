package uno.anahata.mapacho.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers jar requests through JarHandler; what it does not answer goes to the container's
 * "default" servlet, which serves the plain file or a 404.
 */
@WebServlet("*.jar")
public class JarDownloadServlet extends HttpServlet {

    private JarHandler jarHandler;

    @Override
    public void init() {
        jarHandler = new JarHandler(getServletContext());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        DownloadRequest dr = new DownloadRequest(getServletContext(), request);
        DownloadResponse answer = jarHandler.getDownloadResponse(dr);
        if (answer == null) {
            getServletContext().getNamedDispatcher("default").forward(request, response);
        } else {
            answer.send(response, dr.getCacheDir());
        }
    }
}
