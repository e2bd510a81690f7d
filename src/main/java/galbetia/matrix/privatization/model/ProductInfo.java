package galbetia.matrix.privatization.model;

/**
 * 产品信息
 */
public class ProductInfo {

    /**
     * 产品名称
     */
    public String name;

    /**
     * 产品描述
     */
    public String description;

    /**
     * 产品型号
     */
    public String model;

    /**
     * 产品图片
     */
    public String productImageUrl;

    /**
     * 根域ID
     */
    public String domain;

    /**
     * 根域名称
     */
    public String domain_name;

    /**
     * 子域ID
     */
    public String sub_domain;

    /**
     * 子域名称
     */
    public String sub_domain_name;

}
