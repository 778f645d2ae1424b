/*
 * Spring MVC view that writes a fixed body with a fixed content type and ignores the model. The
 * text is given at construction, and the writer is flushed after writing.
 */
package net.sf.ixririo.spring.web.impl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.Map;

import org.springframework.web.servlet.View;

public class ExceptionView implements View {

	private String contentType;
	private String content;
	
	public ExceptionView(String contentType, String content) {
		this.contentType = contentType;
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void render(Map<String, ?> model, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		resp.setContentType(getContentType());
		PrintWriter out = resp.getWriter();
		out.write(content);
		out.flush();
	}

	
}
