package ads;

/**
 * Made by an {@link AdManager.ViewProvider}; the SDK itself does not call it.
 */
public interface AdFactory {
}
