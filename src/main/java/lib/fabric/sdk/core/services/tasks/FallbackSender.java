package lib.fabric.sdk.core.services.tasks;

/**
 * A dependency of a kit's init task.
 */
public interface FallbackSender {
}
