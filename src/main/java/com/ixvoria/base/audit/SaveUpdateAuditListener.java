/*
 * JPA lifecycle callbacks that stamp audit fields on entities just before they are inserted or
 * updated. Both callbacks go through touch, which ignores anything that is not a BaseEntity. For a
 * BaseEntity it sets the user id taken from the current security context, then the timestamps. On
 * insert the creator and modifier fields are set, while on update only the modifier fields change.
 */
package com.ixvoria.base.audit;

import com.ixvoria.base.bean.account.TokenPayloadBean;
import com.ixvoria.base.entity.BaseEntity;
import com.ixvoria.utils.BeanUtils;

import java.util.Date;

import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.provider.authentication.OAuth2AuthenticationDetails;

public class SaveUpdateAuditListener {

    @PrePersist
    public void touchForCreate(Object target) {
        touch(target, true);
    }

    @PreUpdate
    public void touchForUpdate(Object target) {
        touch(target, false);
    }

    private void touch(Object target, boolean isNew) {
        if (!(target instanceof BaseEntity)) {
            return;
        }

        BaseEntity auditable = (BaseEntity) target;

        touchAuditor(auditable, isNew);
        touchDate(auditable, isNew);
    }

    private void touchAuditor(BaseEntity auditable, boolean isNew) {
        Authentication sc = SecurityContextHolder.getContext().getAuthentication();
        Long userId = null;

        // With no authentication, details that are not OAuth2 details, or a token that parses to
        // null, userId stays null and the creator and modifier ids are overwritten with null.
        if (sc != null) {
            Object details = sc.getDetails();
            // The user id is read from the OAuth2 token payload
            if (details != null && details instanceof OAuth2AuthenticationDetails) {
                TokenPayloadBean payload =
                        BeanUtils.parseToken(((OAuth2AuthenticationDetails) details).getTokenValue(),
                                TokenPayloadBean.class);
                if (payload != null) {
                    userId = payload.getUser_id();
                }
            }
        }

        if (isNew) {
            auditable.setCreatorId(userId);
        }

        auditable.setModifierId(userId);
    }

    private void touchDate(BaseEntity auditable, boolean isNew) {

        Date now = new Date();

        // A createdDate already present on insert is kept, so a caller may preset it. modifiedDate
        // is replaced on every call.
        if (isNew && auditable.getCreatedDate() == null) {
            auditable.setCreatedDate(now);
        }

        auditable.setModifiedDate(now);
    }

}
