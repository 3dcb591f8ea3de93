/*
 * Builds the editor's filter list and category tabs from two sources: packages bundled with the
 * app and a package list cached from the server. checkUpdate asks the server whether categories or
 * packages changed since the stored timestamp. It refreshes the category table and the cache file
 * as needed, and on every path, failures included, ends in loadFilters. loadFilters runs
 * loadLocalItems, then loadCachedItems, then mergeItems. This order matters because mergeItems
 * finds local items and contents through itemsByGroup and contentByGroup, which only
 * loadLocalItems fills. The result is stored in items, which getItemsByCategory then filters for
 * the selected tab.
 */
package app.editor.viewmodel

import app.display.util.FileHelper
import app.media.thumbnail.AppUtils
import app.media.thumbnail.StreamUtils
import app.network.ApiClient
import app.prefs.BaseConfig
import app.resource.PackageUnzipper
import com.chad.library.adapter.base.entity.node.BaseNode
import com.pelvenia.color.paint.filto.ZApp
import com.pelvenia.color.paint.filto.bean.BeanEffectItem
import com.pelvenia.color.paint.filto.bean.BeanFilterCategory
import com.pelvenia.color.paint.filto.bean.Content
import com.pelvenia.color.paint.filto.bean.Data
import com.pelvenia.color.paint.filto.bean.Item
import com.pelvenia.color.paint.filto.db.AppDatabase
import com.video.editor.filto.cn.R
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.InputStreamReader
import java.util.HashMap
import java.util.LinkedList
import org.json.JSONObject

class FilterViewModel : ViewModel() {
    /**
     * Read when lock types and the free flag are set during loading, so it must be set before
     * loading; changing it later does not update entries already built.
     */
    var proUser = false
    /**
     * Filled from loadFilters on the IO dispatcher, hence postValue rather than setValue.
     */
    val categories = MutableLiveData<List<BeanFilterCategory>>()
    var items = LinkedList<Item>()
    /**
     * Keyed by local package folder name and filled only by loadLocalItems; entries are
     * overwritten on a reload but never removed.
     */
    var itemsByGroup = HashMap<String, Item>()
    /**
     * Keyed by filter folder name across all packages, so two packages holding a folder with the
     * same name share one key and the later one wins.
     */
    var contentByGroup = HashMap<String, Content>()
    val gson = Gson()

    fun checkUpdate(mediaType: String) {
        // All network, database and file work in the update check runs on the IO dispatcher inside
        // the ViewModel's scope.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Sends the last stored timestamp; the answer says separately for categories and
                // packages whether newer data exists and what its latest timestamp is.
                val response = ApiClient.service.checkUpdate(BaseConfig.serverDataTimeStamp)
                if (!response.isSuccessful) {
                    loadFilters(mediaType)
                    return@launch
                }
                val result = response.body()
                // A missing body, missing data or a code other than 6000 skips the update and
                // shows whatever is already stored.
                if (result == null || result.data == null || result.code != 6000) {
                    loadFilters(mediaType)
                    return@launch
                }
                val updateResult = result.data!!
                if (updateResult.updateCategory.existUpdateData) {
                    // A null languageCode throws here; the catch below still loads the stored
                    // filters.
                    val categoryResponse = ApiClient.service.getFilterCategories(BaseConfig.languageCode!!)
                    if (categoryResponse.isSuccessful) {
                        val data = categoryResponse.body()
                        if (data != null && data.data != null && data.code == 6000) {
                            val categoryList = data.data!!
                            // The stored timestamp moves forward only after the fetched categories
                            // are saved; a failed answer resets it to 0 and a failed save leaves it
                            // as it was, so the next check asks again.
                            replaceCategories(categoryList)
                            BaseConfig.serverDataTimeStamp = updateResult.updateCategory.latestTimestamp
                        } else {
                            BaseConfig.serverDataTimeStamp = 0L
                        }
                    } else {
                        BaseConfig.serverDataTimeStamp = 0L
                    }
                }
                // Runs independently of the category step, so one can succeed while the other
                // fails.
                if (updateResult.updatePackage.existUpdateData) {
                    val packageResultResponse = ApiClient.service.getPackage(BaseConfig.languageCode!!)
                    if (packageResultResponse.isSuccessful) {
                        val packageResult = packageResultResponse.body()
                        if (packageResult != null && packageResult.data != null && packageResult.code == 6000) {
                            val dataList = packageResult.data!!
                            // If both categories and packages changed, this later write wins, and
                            // a failure here, a save that throws too, resets to 0 even when the
                            // category step succeeded.
                            BaseConfig.serverDataTimeStamp = 0L
                            saveItemsToCache(dataList)
                            BaseConfig.serverDataTimeStamp = updateResult.updatePackage.latestTimestamp
                        } else {
                            BaseConfig.serverDataTimeStamp = 0L
                        }
                    } else {
                        BaseConfig.serverDataTimeStamp = 0L
                    }
                }
                loadFilters(mediaType)
            } catch (e: Exception) {
                AppUtils.logDefault("check update failed==" + e.message)
                loadFilters(mediaType)
            }
        }
    }

    /**
     * Unzips the bundled packages into cache/package, then turns each package folder into an Item
     * and each other entry inside it into a Content. For example, package/warm holding
     * Package.json and folders a and b gives Item "warm" with contents "a" and "b", whose
     * thumbnails are localFilterThumb/warm_a.jpg and warm_b.jpg.
     */
    suspend fun loadLocalItems(mediaType: String): List<Item> {
        val resultItems = LinkedList<Item>()
        PackageUnzipper.unzipPackage(ZApp.instance)
        val packageDir = File(ZApp.instance.cacheDir.absolutePath + File.separator + "package")
        if (!packageDir.exists()) return resultItems
        packageDir.listFiles()?.forEach { packageFolder ->
            if (packageFolder.name.equals("aesthetic", true) && mediaType.equals("video", true)) return@forEach
            val files = packageFolder.listFiles()
            val propertyFile = File(packageFolder.absolutePath + File.separator + "Package.json")
            // Folders that are empty or lack Package.json give no item.
            if (files.isNullOrEmpty() || !propertyFile.exists()) return@forEach

            val item = Item()
            item.name = packageFolder.name
            item.groupName = packageFolder.name
            item.thumbnailStaticUrl =
                "file:///android_asset/localFilterThumb/" + packageFolder.name + "_pkgthumbnail.jpg"
            val json = FileHelper.readText(propertyFile)
            val obj = JSONObject(json)
            // optInt gives 0 for a missing sequence and optString gives "" for a missing
            // purchaseType, which then counts as not paid.
            val sequence = obj.optInt("sequence")
            val purchaseType = obj.optString("purchaseType")
            item.sequence = sequence

            val contentList = LinkedList<Content>()
            files.forEach { filterFolder ->
                if (filterFolder.name.equals("Package.json", true)) return@forEach
                val content = Content()
                content.displayName = packageFolder.name
                content.packageName = packageFolder.name
                content.groupName = filterFolder.name
                content.isLocalRes = true
                content.parentName = "package" + File.separator + packageFolder.name
                content.name = filterFolder.name
                // Gives 2 only to a paid package for a pro user; every other case gets 1.
                content.lockType = if (proUser && purchaseType.equals("paid", true)) 2 else 1
                content.thumbnailStaticUrl =
                    "file:///android_asset/localFilterThumb/" + packageFolder.name + "_" + filterFolder.name + ".jpg"
                contentList.add(content)
                // Registering each content by folder name lets mergeItems update it in place from
                // server data.
                contentByGroup[content.groupName] = content
            }
            itemsByGroup[item.name] = item
            item.content = contentList
            resultItems.add(item)
        }
        return resultItems
    }

    /**
     * Reads back the list written by saveItemsToCache and keeps only items from a group named
     * "filter".
     */
    suspend fun loadCachedItems(mediaType: String): List<Item> {
        val list = LinkedList<Item>()
        val cacheFile = File(ZApp.instance.cacheDir.absolutePath + File.separator + "cache_package")
        if (!cacheFile.exists()) return list
        val json = FileHelper.readText(cacheFile, false)
        // An empty or unreadable cache file ("" from readText) parses to null and gives no items.
        val dataList = gson.fromJson<List<Data>>(json, object : TypeToken<List<Data>>() {}.type) ?: return list
        for (data in dataList) {
            if (!data.group.equals("filter", true)) continue
            val dataItems = data.items ?: continue
            dataItems.forEach { item ->
                item.groupName = item.groupName.substringAfterLast("_")
                val isDeprecated =
                    mediaType.equals("video", true) && item.groupName.equals(
                        "aesthetic",
                        true
                    )
                // For pro users lockType 3 becomes 2 and other values stay; for everyone else
                // every content gets 1.
                item.content?.forEach { content ->
                    if (proUser) {
                        if (content.lockType == 3) {
                            content.lockType = 2
                        }
                    } else {
                        content.lockType = 1
                    }
                    content.displayName = item.name
                    content.parentName = item.groupName
                }
                // Skipped items still have their contents rewritten above but are not returned.
                if (!isDeprecated) {
                    list.add(item)
                }
            }
            // only the first filter group with items is used
            break
        }
        return list
    }

    fun replaceCategories(categories: List<BeanFilterCategory>) {
        // Clearing first leaves the table holding only the latest server list.
        AppDatabase.getInstance().getFilterCategoryDao().clear()
        AppDatabase.getInstance().getFilterCategoryDao().insertAll(categories)
    }

    /**
     * Writes the whole server list, non-filter groups included; the reader filters them out.
     */
    suspend fun saveItemsToCache(dataList: List<Data>) {
        val cacheFile = File(ZApp.instance.cacheDir.absolutePath + File.separator + "cache_package")
        val json = gson.toJson(dataList)
        FileHelper.writeText(cacheFile, json)
    }

    /**
     * Cached items whose groupName matches a local package update that local Item in place and are
     * not added themselves. Those with no match are added as new entries, so each package appears
     * once. For example, cached "warm" overwrites the local warm item's name, lock and sequence,
     * while cached "cool" with no local folder is added as its own item.
     */
    fun mergeItems(
        localItems: List<Item>,
        cachedItems: List<Item>
    ): List<Item> {
        val tmpList = ArrayList<Item>()
        cachedItems.forEach {
            val groupName = it.groupName
            if (itemsByGroup.containsKey(groupName)) {
                itemsByGroup[groupName]?.apply {
                    name = it.name
                    // Users who are not pro always get 1, whatever the server sends.
                    lockType = if (proUser) it.lockType else 1
                    categoryId = it.categoryId
                    sequence = it.sequence
                    newStatus = it.newStatus
                    // Thumbnails are replaced only by non-empty server URLs, so the bundled asset
                    // thumbnail stays as a fallback.
                    if (!it.thumbnailStaticUrl.isNullOrEmpty()) {
                        thumbnailStaticUrl = it.thumbnailStaticUrl
                    }
                    if (!it.thumbnailDynamicUrl.isNullOrEmpty()) {
                        thumbnailDynamicUrl = it.thumbnailDynamicUrl
                    }
                    it.content?.forEach { content ->
                        if (contentByGroup.containsKey(content.groupName)) {
                            contentByGroup[content.groupName]?.apply {
                                if (!content.thumbnailStaticUrl.isNullOrEmpty()) {
                                    thumbnailStaticUrl = content.thumbnailStaticUrl
                                }
                                if (!content.thumbnailDynamicUrl.isNullOrEmpty()) {
                                    thumbnailDynamicUrl = content.thumbnailDynamicUrl
                                }
                                lockType = if (proUser) content.lockType else 1
                                packageName = content.packageName
                                displayName = content.displayName
                                sequence = content.sequence
                            }
                        } else {
                            // Here this is the local Item, whose content loadLocalItems always
                            // sets, so the server-only filter is appended to the local package.
                            this.content!!.add(content)
                        }
                    }
                }
            } else {
                tmpList.add(it)
            }
        }
        tmpList.addAll(localItems)
        // Uses Item's own ordering, and the contents below use Content's.
        tmpList.sort()
        tmpList.forEach { item ->
            val childNode = LinkedList<BaseNode>()
            item.isExpanded = false
            item.content?.sort()
            // After sorting, each content's sequence is renumbered from 1, so three contents get
            // 1, 2 and 3. The contents also become the collapsed item's child nodes for the
            // expandable list.
            item.content?.indices?.forEach {
                item.content?.get(it)?.apply {
                    sequence = it + 1
                    childNode.add(this)
                }
            }
            item.childNode = childNode
        }
        return tmpList
    }

    /**
     * Reads only local storage and the database, and is called at the end of every checkUpdate
     * path.
     */
    suspend fun loadFilters(mediaType: String) {
        val localItems = loadLocalItems(mediaType)
        val cachedItems = loadCachedItems(mediaType)
        // Items are replaced, not appended, so a second load on the same instance (a recreated
        // filter panel) does not list every entry twice.
        items = LinkedList(mergeItems(localItems, cachedItems))
        val list = AppDatabase.getInstance().getFilterCategoryDao().getSortedCategories()
        // The "All" entry with id -1, which getItemsByCategory treats as every item, is added only
        // when the DAO returns an ArrayList.
        if (list is ArrayList) {
            list.add(0, BeanFilterCategory(
                -1,
                BaseConfig.languageCode!!,
                ZApp.instance.getString(R.string.media_all),
                ZApp.instance.getString(R.string.media_all),
                0,
            ))
        }
        categories.postValue(list)
    }

    /**
     * categoryId is a string that may list several ids, e.g. "3,7" matches both 3 and 7. Each part
     * goes through toLong, which throws on any non-numeric part, and a repeated id such as "7,7"
     * adds the item twice. An item with a null or empty id appears only under -1.
     */
    fun getItemsByCategory(categoryId: Long): MutableList<BaseNode> {
        val list = ArrayList<BaseNode>()
        items.forEach {
            when {
                categoryId == -1L -> {
                    list.add(it)
                }
                it.categoryId.isNullOrEmpty() -> {

                }
                it.categoryId!!.contains(",") -> {
                    val categoryIds = it.categoryId!!.split(",")
                    categoryIds.forEach { item ->
                        if (item.toLong() == categoryId) {
                            list.add(it)
                        }
                    }
                }
                else -> {
                    if (it.categoryId!!.toLong() == categoryId) {
                        list.add(it)
                    }
                }
            }
        }
        return list
    }

    /**
     * Reads the bundled effect.json. For users who are not pro, every effect is marked free. Any
     * exception while opening or parsing returns null, and the reader is closed in every case.
     */
    suspend fun loadEffects(): List<BeanEffectItem>? {
        var inputStreamReader: InputStreamReader? = null
        try {
            inputStreamReader = InputStreamReader(ZApp.instance.assets.open("effect.json"))
            val list: List<BeanEffectItem>? = gson.fromJson(
                inputStreamReader,
                object : TypeToken<List<BeanEffectItem?>?>() {}.type
            )
            if (!proUser) {
                list?.forEach {
                    it.effects?.forEach {
                        it.free = true
                    }
                }
            }
            return list
        } catch (_: Exception) {

        } finally {
            StreamUtils.closeQuietly(inputStreamReader)
        }
        return null
    }
}
