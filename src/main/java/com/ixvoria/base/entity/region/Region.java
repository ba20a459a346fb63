/*
 * Persists a region as a node in a self-referencing tree: each row points to its superior, and its
 * children are listed through that link. The full name and the depth are derived lazily from the
 * chain of superiors and cached in their own fields. The tree links are hidden from JSON and
 * exposed instead as id lists, for bean merging and the full JSON view. Codes must be unique and
 * match six or more digits.
 */
package com.ixvoria.base.entity.region;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;
import com.ixvoria.base.annotation.MetaData;
import com.ixvoria.base.entity.BaseNativeIdEntity;
import com.ixvoria.base.entity.SuperiorEntity;
import com.ixvoria.utils.BeanUtils;
import com.ixvoria.utils.JsonViews;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

@Entity
public class Region extends BaseNativeIdEntity
    implements SuperiorEntity<Region>
{

    private static final long serialVersionUID = 1253844128692100165L;
    private String name;

    private String fullName;

    @MetaData(validValues="\\d{6,}", unique=true)
    private String code;
    private Region superior;
    private int level;
    private Double latitude;    //纬度
    private Double longitude;    //经度

    /**
     * Inverse side of the superior link: JPA fills it from the rows whose superior is this region,
     * so setting this list alone changes no superior column.
     */
    private List<Region> children;

    @Column(nullable=false)
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * builds the full name from the superiors' full name and this name when not set
     */
    public String getFullName(){
        // Computes only when the cached value is null or empty; a null name is replaced by an
        // empty string here, and the superior's full name is computed recursively first. Example:
        // superior full name "AB" and name "C" give "ABC", with no separator. Once cached, later
        // changes to name or superior do not alter it.
        if(StringUtils.isEmpty(fullName)){
            this.name=(this.name==null?"":this.name);
            this.fullName=this.name;
            if(this.superior!=null){
                String superiorFullName=this.superior.getFullName();
                if(superiorFullName!=null){
                    this.fullName=superiorFullName+this.name;
                }
            }
        }
        return fullName;
    }

    public void setFullName(String fullName){
        this.fullName=fullName;
    }

    @Column(unique=true, nullable=false)
    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * support BeanUtils, for merging
     */
    @Transient
    @Override
    public Long getSuperiorId()
    {
        return BeanUtils.getId(this.superior);
    }

    /**
     * support JsonIgnore, for json
     * 
     * @return superior
     */
    @JsonIgnore
    @ManyToOne
    @Override
    public Region getSuperior()
    {
        return superior;
    }

    public void setSuperior(Region superior)
    {
        this.superior = superior;
    }

    /**
     * support JsonIgnore, for json
     * 
     * @return children
     */
    @JsonIgnore
    @OneToMany(mappedBy="superior")
    @Override
    public List<Region> getChildren()
    {
        return children;
    }

    /**
     * support BeanUtils, for merging
     */
    @JsonIgnore
    @Transient
    @Override
    public List<Long> getChildrenIds()
    {
        return BeanUtils.getEntityIds(this.children);
    }

    public void setChildren(List<Region> children)
    {
        this.children = children;
    }

    /**
     * counts the superiors up to the root when no level is set
     */
    public int getLevel()
    {
        // A root always reports 0, even if a level was set explicitly.
        if (this.superior == null)
        {
            return 0;
        }
        else if (level <= 0)
        {
            // A stored level of zero or less is recomputed by walking up the superiors. For root,
            // then parent, then this region, the loop counts parent and root, giving 2, and the
            // result stays cached in the field.
            level = 0;
            Region tempSuperior = this.getSuperior();
            while (tempSuperior != null)
            {
                level++;
                tempSuperior = tempSuperior.getSuperior();
            }
        }
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    /**
     * only in the full json view
     */
    @JsonView({ JsonViews.Full.class })
    @Transient
    @Override
    public List<Long> getAllDescendantIds()
    {
        // Gathers every region below this one through BeanUtils and keeps only their ids.
        return BeanUtils.getEntityIds(BeanUtils.getAllDescendants(this));
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
