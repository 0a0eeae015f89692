/*
 * Holds one number to recharge with its requested count, its amount and the count already in the
 * list, plus a status message for display. The constructor starts in an OK state. findErrors with
 * a repository then sets the state from three checks in order. A recharge within the last hour, or
 * a total above PHONE_PER_LIST, marks an error; a recharge in recent days only adds a warning.
 */
package com.example.thekiller.multicuba.Fragment.Recharge;

import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Repository.RechargeRepository;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;


public class CopyNumber {

    private String number;
    private boolean haveErrors;
    private String message;
    private int count;
    private int mount;
    private boolean rechargedInLastFiveDays;
    private int countInList;

    CopyNumber(String number, int count, int mount, int countInList) {
        this.setNumber(number);
        this.mount = mount;
        this.count = count;
        this.countInList = countInList;
        findErrors();
    }

    @Override
    public String toString() {
        // Shows the total of new and listed entries; for example, count 3 with 8 listed prints "X
        // 11".
        return number + " X " + (count + countInList) + "--" + message;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    boolean isHaveErrors() {
        return haveErrors;
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMount() {
        return mount;
    }

    public void setMount(int mount) {
        this.mount = mount;
    }

    boolean isRechargedInLastFiveDays() {
        return rechargedInLastFiveDays;
    }

    /**
     * Resets to no errors with the message "OK"; the repository checks live in the overload below.
     */
    private void findErrors() {
        this.haveErrors = false;
        this.message = "OK";
    }

    /**
     * Only the first matching case applies, so a number that is both over the limit and recharged
     * within the hour reports just the hour. For example, a last recharge 20 minutes ago gives 65
     * - 20 = 45 minutes to wait.
     */
    void findErrors(RechargeRepository repository) throws SQLException {
        this.haveErrors = false;
        this.message = "OK";
        // number must parse as an int, otherwise parseInt throws NumberFormatException.
        int numberRecharge = Integer.parseInt(number);
        Recharge recharge = repository.rechargeInLastOneHour(numberRecharge);
        if (recharge != null) {
            this.haveErrors = true;
            Calendar nowDate = Calendar.getInstance();
            Calendar lastRecharge = Calendar.getInstance();
            lastRecharge.setTime(recharge.getDate());

            long timeDiff = nowDate.getTimeInMillis() - lastRecharge.getTimeInMillis();
            long minutesLeft = 65 - TimeUnit.MILLISECONDS.toMinutes(timeDiff);

            this.message = "ERROR: No puede recargar números con menos de una hora de solicitado. " +
                    "Espere " + minutesLeft + " minutos.";
        } else if (count + countInList > DefaultConfiguration.PHONE_PER_LIST) {
            this.haveErrors = true;
            this.message = "ERROR: Solo 10 recargas por día.";
        } else if (repository.rechargeInLastFiveDays(numberRecharge) != null) {
            this.message = "ADVERTENCIA: El número ha sido recargado en los últimos 5 días.";
            this.rechargedInLastFiveDays = true;
        }
    }
}
