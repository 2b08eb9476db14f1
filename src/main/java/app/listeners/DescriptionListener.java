package app.listeners;

/**
 * Host of TemplateAdapter: downloads the template with this id.
 */
public interface DescriptionListener {
    void downloadTemplate(String templateId);
}
