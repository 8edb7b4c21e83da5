/*
 * Lets callers read and select a spinner's item by key instead of by position.
 */
package info.dataset.commonlib.data;

/**
 * A spinner adapter whose rows carry a key: cl_ViewUtils reads and writes a spinner's value as
 * that key.
 */
public interface cl_SpinnerAdapter {
    String getKeyValue();
    void setKeyValue(String value);
}
