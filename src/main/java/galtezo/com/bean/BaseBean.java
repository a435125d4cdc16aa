/*
 * Generic envelope for API replies: an integer status code plus a typed payload.
 */
package galtezo.com.bean;

/**
 * 接口返回的外层数据
 */
public class BaseBean<T> {
    public int code;
    public T data;
}
