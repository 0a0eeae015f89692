/*
 * Queries and updates User rows through an ORMLite Dao keyed by email string. One method lists the
 * users with a given responsable value; the other merges recharge summaries received from a server
 * into matching local rows.
 */
package com.example.thekiller.multicuba.Repository;

import com.example.thekiller.multicuba.Entity.User;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class UserRepository {
    private Dao<User, String> userDao;

    public UserRepository(Dao<User, String> userDao) {
        this.userDao = userDao;
    }



    /**
     * Sorts by name with SQLite's NOCASE collation, so letter case does not affect the order.
     */
    public List<User> getUsersByResponsable(String responsable) throws SQLException {
        QueryBuilder<User, String> queryBuilder = userDao.queryBuilder();
        queryBuilder.orderByRaw("name COLLATE NOCASE")
                .where()
                .eq("responsable",responsable);
        return queryBuilder.query();
    }

    /**
     * Only rechargeResume is copied; users whose email is not found locally are skipped.
     */
    public void updateUserRechargesResumeFromServer(List<User> users) throws SQLException {
        for (User user : users) {
            String email = user.getEmail();
            String rechargeResume = user.getRechargeResume();
            User localUser = userDao.queryForId(email);
            if (localUser != null){
                localUser.setRechargeResume(rechargeResume);
                userDao.update(localUser);
            }
        }
    }
}
