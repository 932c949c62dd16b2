/*
 * A request whose body HttpClient writes as multipart/form-data from named text fields and files
 * instead of the body string. Adding a name twice keeps only the last value, since both
 * collections are hash maps keyed by name.
 */
package com.dradaria.infra.http;

import java.io.File;
import java.util.HashMap;

public class MultipartHttpRequest extends HttpRequest {
    private static final String logTag = "d";
    private HashMap<String, File> files = new HashMap<>();
    private HashMap<String, String> formFields = new HashMap<>();

    public MultipartHttpRequest addFormField(String name, String value) {
        formFields.put(name, value);
        return this;
    }

    public MultipartHttpRequest addFile(String name, File file) {
        files.put(name, file);
        return this;
    }

    HashMap<String, File> getFiles() {
        return files;
    }

    HashMap<String, String> getFormFields() {
        return formFields;
    }
    /**
     * Subclasses must set url before sending, since sendRequest builds a URL from it.
     */
    protected MultipartHttpRequest() {
        super(null);
    }
}
