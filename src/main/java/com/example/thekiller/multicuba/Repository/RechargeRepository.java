/*
 * Reads and updates Recharge rows through an ORMLite Dao, filtering mostly by the date column. The
 * database-helper constructor computes four preset day windows once (all history, last seven days,
 * today, yesterday), while setRange stores a custom window. getWhere and getRangeString map a
 * navigation item id to one of these windows, optionally narrowed by a name-or-number text filter.
 * The resulting Where objects feed counts and bulk payout updates. Other methods look up recent
 * sent recharges for a number or address and merge status changes received from a server.
 */
package com.example.thekiller.multicuba.Repository;

import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.DateUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RechargeRepository {

    /**
     * Custom window set by setRange; it stays null until then, so rangeWhere and the custom case
     * of getRangeString need setRange to be called first.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Preset windows are computed once in the helper constructor and keep the day the repository
     * was created, so a long-lived instance does not move to the next day at midnight.
     */
    private Date allStart;
    private Date allEnd;
    private Date sevenDaysStart;
    private Date sevenDaysEnd;
    private Date todayStart;
    private Date todayEnd;
    private Date yesterdayStart;
    private Date yesterdayEnd;

    private Dao<Recharge, Integer> rechargeDao;

    /**
     * rechargeDao is assigned before the range setup because setRangeAll queries it for the
     * earliest recharge.
     */
    public RechargeRepository(DatabaseHelper databaseHelper) throws SQLException {
        this.rechargeDao = databaseHelper.getRechargeDao();
        setRangeAll();
        setRangeLastSevenDays();
        setRangeToday();
        setRangeYesterday();
    }

    /**
     * Sets only the Dao, leaving the preset range fields null, so the preset Where, count and
     * range-string methods need the helper constructor.
     */
    public RechargeRepository(Dao<Recharge, Integer> rechargeDao) {
        this.rechargeDao = rechargeDao;
    }

    /**
     * The lower bound goes through DateUtil.startDate and the upper through DateUtil.endDate, the
     * same helpers the preset windows use.
     */
    public void setRange(Date startDate, Date endDate){
        this.startDate = DateUtil.startDate(startDate);
        this.endDate = DateUtil.endDate(endDate);
    }

    private void setRangeAll() throws SQLException {
        // The earliest recharge by ascending date anchors the all window; with no rows, or a first
        // row without a date, the window starts today.
        Recharge firstRecharge = rechargeDao.queryBuilder().orderBy("date", true).queryForFirst();
        Date startDate;
        if(firstRecharge != null && firstRecharge.getDate() != null){
            startDate = firstRecharge.getDate();
        }
        else {
            startDate = new Date();
        }
        this.allStart = DateUtil.startDate(startDate);
        this.allEnd = DateUtil.endDate(new Date());
    }

    private void setRangeLastSevenDays(){
        Calendar c = Calendar.getInstance();
        // Seven days back plus today: on the 10th, the window runs from the start of the 3rd to
        // the end of the 10th.
        c.add(Calendar.DATE, -7);
        Date date = c.getTime();
        this.sevenDaysStart = DateUtil.startDate(date);
        this.sevenDaysEnd = DateUtil.endDate(new Date());
    }

    private void setRangeToday(){
        this.todayStart = DateUtil.startDate(new Date());
        this.todayEnd = DateUtil.endDate(new Date());
    }

    private void setRangeYesterday(){
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        Date date = c.getTime();
        // Both bounds come from the same date one day before now, so the window covers that single
        // day.
        this.yesterdayStart = DateUtil.startDate(date);
        this.yesterdayEnd = DateUtil.endDate(date);
    }

    /**
     * All selected recharges get the same timestamp, and since every range query filters on date,
     * they move to the moment of this call. Each row is updated on its own, so a failure partway
     * leaves the earlier rows already saved.
     */
    public void changeStatesTo(String status, List<Recharge> rechargesSelected) throws SQLException {
        Date currentDate = new Date();
        for (Recharge recharge : rechargesSelected) {
            recharge.setStatus(status);
            recharge.setDate(currentDate);
            this.rechargeDao.update(recharge);
        }
    }

    /**
     * Finds the newest recharge for this number dated within the past hour whose status is neither
     * Created nor Unsent. Descending date order makes queryForFirst return the most recent one,
     * and the result is null when nothing matches.
     */
    public Recharge rechargeInLastOneHour(int number) throws SQLException {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -1);
        Date startDate = c.getTime();
        QueryBuilder<Recharge, Integer> builder = rechargeDao.queryBuilder();
        builder.orderBy("date", false).where()
                .between("date", startDate, new Date())
                .and()
                .ne("status", "Created")
                .and()
                .ne("status", "Unsent")
                .and()
                .eq("number",number);
        return rechargeDao.queryForFirst(builder.prepare());
    }

    /**
     * Same as rechargeInLastOneHour, but the email is wrapped in % wildcards for LIKE, so any
     * number column containing it matches.
     */
    public Recharge rechargeNautaInLastOneHour(String email) throws SQLException {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, -1);
        Date startDate = c.getTime();
        QueryBuilder<Recharge, Integer> builder = rechargeDao.queryBuilder();
        builder.orderBy("date", false).where()
                .between("date", startDate, new Date())
                .and()
                .ne("status", "Created")
                .and()
                .ne("status", "Unsent")
                .and()
                .like("number","%" + email + "%");
        return rechargeDao.queryForFirst(builder.prepare());
    }

    /**
     * Looks back six calendar days from the current moment rather than from the start of a day,
     * with the same status exclusions and newest-first order as the one-hour lookup.
     */
    public Recharge rechargeInLastFiveDays(int number) throws SQLException {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -6);
        Date startDate = c.getTime();
        QueryBuilder<Recharge, Integer> builder = rechargeDao.queryBuilder();
        builder.orderBy("date", false).where()
                .between("date", startDate, new Date())
                .and()
                .ne("status", "Created")
                .and()
                .ne("status", "Unsent")
                .and()
                .eq("number",number);
        return rechargeDao.queryForFirst(builder.prepare());
    }

    /**
     * Six-day lookup matching by substring of the number column, as in rechargeNautaInLastOneHour.
     */
    public Recharge rechargeNautaInLastFiveDays(String email) throws SQLException {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -6);
        Date startDate = c.getTime();
        QueryBuilder<Recharge, Integer> builder = rechargeDao.queryBuilder();
        builder.orderBy("date", false).where()
                .between("date", startDate, new Date())
                .and()
                .ne("status", "Created")
                .and()
                .ne("status", "Unsent")
                .and()
                .like("number","%" + email + "%");
        return rechargeDao.queryForFirst(builder.prepare());
    }

    /**
     * The two like calls and the or call add clauses to the same Where, and and() joins them with
     * the date clause already there, giving: date range AND (name contains filter OR number
     * contains filter).
     */
    private void addAndFilter(Where<Recharge, Integer> andBuilder, String filter) throws SQLException {
        andBuilder.and(andBuilder, andBuilder.or(andBuilder.like("name", "%" + filter + "%"), andBuilder.like("number", "%" + filter + "%")));
    }

    private QueryBuilder<Recharge, Integer> allQuery(String filter) throws SQLException {
        QueryBuilder<Recharge, Integer> builder = rechargeDao.queryBuilder();
        builder.setWhere(allWhere(filter));
        builder.orderBy("date", false);
        return builder;
    }

    /**
     * Date window covering the whole history; the text filter is added only when it is non-null
     * and non-empty, a pattern each window method repeats.
     */
    public Where<Recharge, Integer> allWhere(String filter) throws SQLException {
        Where<Recharge, Integer> where =  rechargeDao.queryBuilder().where().between("date", allStart, allEnd);
        if (filter != null && !filter.isEmpty()) {
            addAndFilter(where, filter);
        }
        return where;
    }

    /**
     * Counts the rows matching allWhere; the date ordering added by allQuery does not affect the
     * count.
     */
    public long countAll(String filter) throws SQLException {
        return allQuery(filter).countOf();
    }

    private QueryBuilder<Recharge, Integer> lastSevenDaysQuery(String filter) throws SQLException {
        QueryBuilder<Recharge, Integer> builder = rechargeDao.queryBuilder();
        builder.setWhere(lastSevenDaysWhere(filter));
        builder.orderBy("date", false);
        return builder;
    }

    public Where<Recharge, Integer> lastSevenDaysWhere(String filter) throws SQLException {
        Where<Recharge, Integer> where = rechargeDao.queryBuilder().where().between("date", sevenDaysStart, sevenDaysEnd);
        if (filter != null && !filter.isEmpty()) {
            addAndFilter(where, filter);
        }
        return where;
    }

    public long countAllLastSevenDays(String filter) throws SQLException {
        return lastSevenDaysQuery(filter).countOf();
    }

    private QueryBuilder<Recharge, Integer> todayQuery(String filter) throws SQLException {
        QueryBuilder<Recharge, Integer> builder = rechargeDao.queryBuilder();
        builder.setWhere(todayWhere(filter));
        builder.orderBy("date", false);
        return builder;
    }

    public Where<Recharge, Integer> todayWhere(String filter) throws SQLException {
        Where<Recharge, Integer> where = rechargeDao.queryBuilder().where().between("date", todayStart, todayEnd);
        if (filter != null && !filter.isEmpty()) {
            addAndFilter(where, filter);
        }
        return where;
    }

    public long countAllToday(String filter) throws SQLException {
        return todayQuery(filter).countOf();
    }

    private QueryBuilder<Recharge, Integer> yesterdayQuery(String filter) throws SQLException {
        QueryBuilder<Recharge, Integer> builder = rechargeDao.queryBuilder();
        builder.setWhere(yesterdayWhere(filter));
        builder.orderBy("date", false);
        return builder;
    }

    public Where<Recharge, Integer> yesterdayWhere(String filter) throws SQLException {
        Where<Recharge, Integer> where = rechargeDao.queryBuilder().where().between("date", yesterdayStart, yesterdayEnd);
        if (filter != null && !filter.isEmpty()) {
            addAndFilter(where, filter);
        }
        return where;
    }

    public long countAllYesterday(String filter) throws SQLException {
        return yesterdayQuery(filter).countOf();
    }

    public Where<Recharge, Integer> rangeWhere(String filter) throws SQLException {
        Where<Recharge, Integer> where =  rechargeDao.queryBuilder().where().between("date", startDate, endDate);
        if (filter != null && !filter.isEmpty()) {
            addAndFilter(where, filter);
        }
        return where;
    }

    /**
     * Returns a label for the selected navigation item. The custom and multi-day windows use
     * DateUtil.formatRange, and single days use a word prefix plus the formatted start; unknown
     * ids give null.
     */
    public String getRangeString(int selected) {
        switch (selected){
            case R.id.nav_custom_range:
                return DateUtil.formatRange(startDate, endDate);
            case R.id.nav_today:
                return "Hoy, " + DateUtil.format(todayStart);
            case R.id.nav_yesterday:
                return "Ayer, " + DateUtil.format(yesterdayStart);
            case R.id.nav_last_seven_days:
                return DateUtil.formatRange(sevenDaysStart, sevenDaysEnd);
            case R.id.nav_all:
                return DateUtil.formatRange(allStart, allEnd);
            default:
                return null;
        }
    }

    /**
     * Unlike getRangeString, any id outside the four presets falls back to the custom range
     * instead of null.
     */
    public Where<Recharge, Integer> getWhere(int selected, String filter) throws SQLException {
        switch (selected){
            case R.id.nav_all:
                return allWhere(filter);
            case R.id.nav_today:
                return todayWhere(filter);
            case R.id.nav_yesterday:
                return yesterdayWhere(filter);
            case R.id.nav_last_seven_days:
                return lastSevenDaysWhere(filter);
            default:
                return rangeWhere(filter);
        }
    }

    /**
     * Returns every recharge whose status is not Completed, with no date limit.
     */
    public List<Recharge> getRechargesForUpdate() throws SQLException {
        QueryBuilder<Recharge, Integer> queryBuilder = rechargeDao.queryBuilder();
        queryBuilder.where()
                .ne("status", "Completed");
        PreparedQuery<Recharge> preparedQuery = queryBuilder.prepare();
        return rechargeDao.query(preparedQuery);
    }

    /**
     * lastDays is added to today as is, so a past window needs a negative value. For example, -3
     * starts at DateUtil.startDate of three days ago and ends now, returning only rows that are
     * not Completed.
     */
    public List<Recharge> getRechargesForUpdate(int lastDays) throws SQLException {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, lastDays);
        Date date = c.getTime();
        date = DateUtil.startDate(date);
        QueryBuilder<Recharge, Integer> queryBuilder = rechargeDao.queryBuilder();
        queryBuilder.where()
                .between("date",date,new Date())
                .and()
                .ne("status", "Completed");
        PreparedQuery<Recharge> preparedQuery = queryBuilder.prepare();
        return rechargeDao.query(preparedQuery);
    }

    /**
     * Copies only status and message from each server copy onto the local row with the same id.
     * Ids not stored locally are skipped, and the other local fields keep their values.
     */
    public void updateRechargesFromServer(List<Recharge> rechargeList) throws SQLException {
        for (Recharge recharge : rechargeList) {
            int id = recharge.getId();
            String status = recharge.getStatus();
            String message = recharge.getMessage();
            Recharge localRecharge = rechargeDao.queryForId(id);
            if (localRecharge != null){
                localRecharge.setStatus(status);
                localRecharge.setMessage(message);
                rechargeDao.update(localRecharge);
            }
        }
    }

    /**
     * Loads the rows whose ids appear in the array, returned in ascending id order whatever order
     * the ids were given in.
     */
    public List<Recharge> getRechargesForIds(int[] ids) throws SQLException {
        QueryBuilder<Recharge, Integer> queryBuilder = rechargeDao.queryBuilder();
        // each id has to be passed as its own IN argument
        Object[] idValues = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            idValues[i] = ids[i];
        }
        queryBuilder.where().in("id",idValues);
        queryBuilder.orderBy("id", true);
        PreparedQuery<Recharge> preparedQuery = queryBuilder.prepare();
        return rechargeDao.query(preparedQuery);
    }

    /**
     * Sets the paid column to value on every row the given Where matches, using one UPDATE
     * statement rather than per-row updates.
     */
    public void changePayoutRecharges(Where<Recharge, Integer> rechargeWhere, boolean value) throws SQLException {
        UpdateBuilder<Recharge, Integer> builder = rechargeDao.updateBuilder();
        builder.updateColumnValue("paid",value);
        builder.setWhere(rechargeWhere);
        builder.update();
    }
}
